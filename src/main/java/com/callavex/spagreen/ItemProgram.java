package com.callavex.spagreen;

/** One programme of a channel, filled by EpgHelper. */
public class ItemProgram {
    String start_time;
    String stop_time;
    long start_millisec;
    long stop_millisec;
    String desc;
    String text;
}
