/*
 * Fetches an XMLTV programme guide and turns it into ItemProgram lists for one channel. saveUrl
 * downloads a gzip file on a background thread into the cache directory, unpacks it with unGzip,
 * copies the result to filesDir/xmltv.xml with copy, and then calls check() on the splash screen
 * on the main thread. parseXmlprogtv reads that stored file, while parseXmlprogtv2 reads the same
 * format from a URL kept in the "chp" preferences. Both convert start and stop stamps with
 * time_string and time_mill, and time_string also applies the hour offset stored under the "chp"
 * key.
 */
package com.callavex.spagreen;

import android.content.Context;
import android.os.AsyncTask;

import android.os.PowerManager;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EpgHelper {

    /**
     * Runs the download, unpack and copy chain in an AsyncTask, passing url as its only argument,
     * so doInBackground reads it as url[0]. Any run of doInBackground that finishes, whether it
     * returns an error string or null, reaches onPostExecute and so ctx.check(). Cancellation
     * skips it, because AsyncTask then calls onCancelled instead.
     */
    public static void saveUrl(final SplashScreenActivity ctx, final String url) {
        new AsyncTask<String, Integer, String>() {
            private PowerManager.WakeLock mWakeLock;

            @Override
            protected String doInBackground(String... url) {

                //получаем директорию для загрузки   -- директорию рабочую , внутреннюю
                File outputDownloadDir = new File(ctx.getCacheDir(), "progtv");
                File outputFile = null;
                InputStream input = null;
                OutputStream output = null;
                HttpURLConnection connection = null;
                // The cache subdirectory must exist before the .gz file can be created inside it;
                // mkdirs just returns false when it already does.
                outputDownloadDir.mkdirs();
                Log.v("helperrr",outputDownloadDir.getAbsolutePath());

                try {
                    outputDownloadDir.createNewFile();
                    // A fixed name means each run overwrites the previous download, and the .gz
                    // suffix is what unGzip strips to name the unpacked file xmltv.xml.
                    outputFile = new File(outputDownloadDir,"xmltv.xml.gz");
                    outputFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.v("wwqqww", e.getMessage());
                }
                Log.v("helperrr",outputFile.getAbsolutePath());

                String path =  outputFile.getAbsolutePath();
                try {
                    URL u = new URL(url[0]);
                    connection = (HttpURLConnection) u.openConnection();
                    connection.connect();

                    // Any status other than 200 ends the task here with a message string, before
                    // anything is written to the .gz file.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }

                    // getContentLength is -1 when the server sends no length, and then no progress
                    // is published.
                    int fileLength = connection.getContentLength();
                    input = connection.getInputStream();
                    output = new FileOutputStream(path);

                    byte data[] = new byte[1024 * 4];
                    // total is a long so that total * 100 cannot overflow an int on large files;
                    // with fileLength 8192 and 2048 bytes read, the published value is 2048 * 100
                    // / 8192 = 25.
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {

                        // Cancellation is checked once per 4 KB chunk; the partly written .gz
                        // stays in the cache, and the finally block still closes both streams.
                        if (isCancelled()) {
                            input.close();
                            return null;
                        }
                        total += count;

                        if (fileLength > 0)
                            publishProgress((int) (total * 100 / fileLength));
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    // Any failure while connecting or reading, such as a malformed URL or a
                    // dropped connection, returns its description and skips unpacking.
                    Log.v("helperrr", e.toString());
                    return e.toString();
                } finally {
                    // The streams are closed before unpacking starts, so unGzip reads a complete
                    // file; errors while closing are ignored.
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                }


                //распаковываем файл
                try {
                    // unGzip writes xmltv.xml next to the .gz and deletes the .gz only after a
                    // full read; outputFile then points at the unpacked file.
                    outputFile = unGzip(outputFile,true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Like a failed download, this keeps the xmltv.xml from an earlier run.
                    return e.toString();
                }

                //копируем на постоянное  место
                File dst = ctx.getFilesDir();
                // The unpacked file moves from the cache, which the system may clear, to the app's
                // files directory, where createXmlPullParserProgtv looks for it.
                dst.mkdirs();
                try {
                    dst.createNewFile();
                    dst = new File(dst,"xmltv.xml");
                    dst.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // A copy failure is only printed, so the task still returns null and check()
                    // runs.
                    copy(outputFile,dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return null;
            }


            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the main thread with the error text, or null on success; the result is
                // not passed to check().
                ctx.check();
            }
        }.execute(url);

    }



    /**
     * Extracts only the first entry of a ZIP archive into a sibling file named after the archive
     * minus a trailing ".zip", so "guide.zip" becomes "guide". Copying stops at the first read
     * that returns zero or fewer bytes. When remove is true, the archive is deleted only after the
     * copy finished without an exception. The output is closed before that delete and again in
     * finally, so it is released on failure too; the second close has no effect.
     */
    public static File unZip(File zipFile, boolean remove) throws IOException{
        Log.v("helperrr","unzip");
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        File unZipFile = null;
        FileOutputStream fout = null;
        try {
            unZipFile = new File(zipFile.getParent(),zipFile.getName().replaceAll("\\.zip$",""));
            fout = new FileOutputStream(unZipFile);

            byte buffer[] = new byte[100*1000];
            int bytes_read = 0;
            zin.getNextEntry();
            while((bytes_read = zin.read(buffer)) > 0) {
                fout.write(buffer,0,bytes_read);
            }
            fout.close();

            if(remove){
                zipFile.delete();
            }

            Log.v("qwert",""+unZipFile.length());

        } finally {
            zin.close();
            if (fout != null) {
                fout.close();
            }
        }
        return unZipFile;
    }


    /**
     * Decompresses gzipFile into a sibling file named without a trailing ".gz", so "xmltv.xml.gz"
     * becomes "xmltv.xml". The GZIPInputStream constructor reads and checks the header, so a body
     * that is not gzip data fails there. The catch closes the raw file stream, which nothing else
     * would close, and rethrows. The source is deleted only when remove is true and the whole
     * stream was read.
     */
    public static File unGzip(final File gzipFile, final boolean remove) throws IOException{
        Log.v("helperrr","unzip");
        FileInputStream fin = new FileInputStream(gzipFile);
        GZIPInputStream gzin;
        try {
            gzin = new GZIPInputStream(fin);
        } catch (IOException e) {
            fin.close();
            throw e;
        }
        File unGzipFile = null;
        FileOutputStream fout = null;
        try {
            unGzipFile = new File(gzipFile.getParent(),gzipFile.getName().replaceAll("\\.gz$",""));
            fout = new FileOutputStream(unGzipFile);

            byte buffer[] = new byte[100*1000];
            int bytes_read = 0;
            while((bytes_read = gzin.read(buffer)) > 0) {
                fout.write(buffer,0,bytes_read);
            }
            fout.close();

            if(remove){
                gzipFile.delete();
            }

        } finally {
            // Closing gzin also closes fin underneath it.
            gzin.close();
            if (fout != null) {
                fout.close();
            }
        }
        return unGzipFile;
    }



    /**
     * Copies src byte for byte into dst in 1 KB chunks, replacing dst's contents. Only a failure
     * to open either file reaches the caller; an exception during the transfer is printed and
     * swallowed, which leaves dst partly written. The outer finally closes in even when opening
     * dst fails.
     */
    public static void copy(File src, File dst) throws IOException {
        Log.v("helperrr","copy");
        Log.v("helperrr",""+src.length());
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.v("helperr",e.toString());
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        Log.v("helperrr",""+dst.length());
    }




    /**
     * Opens filesDir/xmltv.xml, where saveUrl copies the guide, as a pull parser positioned at the
     * start of the document. Namespace processing is off, so tag names are matched as written, and
     * a null encoding lets the parser detect it from the document. Throws FileNotFoundException
     * when no guide has been stored yet.
     */
    static XmlPullParser  createXmlPullParserProgtv(final Context context) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();
        File progF = new File(context.getFilesDir() + File.separator + "xmltv.xml");

        FileInputStream s = new FileInputStream(progF);
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(s, null);

        return parser;
    }

    /**
     * Works like createXmlPullParserProgtv but streams the XML from the URL saved under
     * "epg_api_url" in the "chp" preferences, falling back to a built-in default URL.
     */
    static XmlPullParser  createXmlPullParserProgtv2(final Context context,String ch) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();
        InputStream s = new URL(context.getSharedPreferences("chp",Context.MODE_PRIVATE).getString("epg_api_url","http://epg-host.example/rest-api/func0.php")).openStream();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(s, null);
        return parser;
    }

    static String time_string(Context c,String text) {
        Log.v("qqwwee","time_string ");

        // The offset is stored under the key "chp" in the preferences file that is also named
        // "chp". It must be a sign character followed by whole hours, as in the default "+0"; a
        // value such as "+5:30" makes parseInt throw NumberFormatException.
        String offset = c.getSharedPreferences("chp",Context.MODE_PRIVATE).getString("chp","+0");
        Log.v("qqwwee","time_string " +offset);
        String sign = offset.substring(0,1);
        String hours= offset.substring(1);
        Log.v("qqwwee","time_string " +hours  +" " +sign);
        // Characters 8–9 are the hour and 10–11 the minutes. With a stored value of "+3", an hour
        // field of "20" becomes 17 and the result is "17:" plus the minutes. With "-3" it becomes
        // 23. The hour is kept within the day: 23 with "-2" becomes 1.
        int hour = Integer.parseInt(text.substring(8,10));

        // Any sign other than "+" is handled like "-".
        if(sign.equals("+")) {

            hour = hour - Integer.parseInt(hours);
        }
        else{
            hour = hour + Integer.parseInt(hours);
        }
        // floorMod is used because % keeps the sign: with "+3", an hour of 01 gives -2, which %
        // would leave negative but floorMod turns into 22.
        hour = Math.floorMod(hour, 24);

        String min = text.substring(10,12);
        Log.v("qqwwee","time_string " +hour );
        // The hour is not zero-padded, so 05 with "+0" yields "5:" plus the minutes, while the
        // minutes keep their two digits.
        return hour + ":" + min;

    }

    /**
     * Reads the first 14 characters as year, month, day, hour, minute and second, with four digits
     * for the year and two for each other field. Anything after them, such as an XMLTV zone
     * suffix, is ignored, and the fields are taken in the device's default time zone. Unlike
     * time_string, the stored hour offset is not applied.
     */
    static long time_mill(String text) {


        int year = Integer.parseInt(text.substring(0,4));
        int month = Integer.parseInt(text.substring(4,6));
        int day = Integer.parseInt(text.substring(6,8));

        int hour = Integer.parseInt(text.substring(8,10));
        int min = Integer.parseInt(text.substring(10,12));
        int sec = Integer.parseInt(text.substring(12,14));

        // getInstance starts from the current moment, so every field down to milliseconds is
        // overwritten; MONTH is zero-based, hence month - 1.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.YEAR,year);
        cal.set(Calendar.MONTH,month -1);
        cal.set(Calendar.DAY_OF_MONTH,day);

        cal.set(Calendar.HOUR_OF_DAY,hour);
        cal.set(Calendar.MINUTE,min);
        cal.set(Calendar.SECOND,sec);
        cal.set(Calendar.MILLISECOND,0);

        return cal.getTimeInMillis();
    }


    /**
     * Walks every event of the stored guide and returns, in document order, an ItemProgram for
     * each programme element whose channel attribute exactly equals ch; the list is empty when
     * none match. The start and stop attributes feed both the display string and the epoch
     * milliseconds, and desc is read as an attribute of programme.
     */
    public static List<ItemProgram> parseXmlprogtv(Context context,String ch) throws XmlPullParserException, IOException {
        XmlPullParser p = createXmlPullParserProgtv(context);
        List<ItemProgram> list1 = new ArrayList<ItemProgram>();
        int i = p.getEventType();
        while(i != XmlPullParser.END_DOCUMENT){
            switch(i){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if(p.getName().equals("programme")){
                        String s = p.getAttributeValue(null,"channel");
                        if(s.equals(ch)) {
                            Log.v("qqaase", "programme start " +s);
                            ItemProgram pr = new ItemProgram();
                            pr.start_time = time_string(context,p.getAttributeValue(null,"start"));
                            pr.stop_time = time_string(context,p.getAttributeValue(null,"stop"));
                            pr.start_millisec = time_mill(p.getAttributeValue(null,"start"));
                            pr.stop_millisec = time_mill(p.getAttributeValue(null,"stop"));
                            pr.desc = p.getAttributeValue(null,"desc");
                            Log.v("qqaase","1 " + p.getName() + " " + p.getEventType());
                            // The fixed run of next() calls assumes a set layout inside programme.
                            // The third event after the start tag is taken as the text of its
                            // first child, because the two before it are expected to be whitespace
                            // and the child's start tag; getText returns null if that event is a
                            // tag instead.
                            p.next();
                            p.next();
                            Log.v("qqaase","2 " + p.getName() + " " + p.getEventType());
                            p.next();
                            pr.text = p.getText();
                            Log.v("qqaase","3 " + p.getName() + " " + p.getEventType());
                            // Four more events are skipped here before the loop's own next(), and
                            // they are assumed to lie inside the current programme element.
                            p.next();
                            Log.v("qqaase","4 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","5 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","6 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","7 " + p.getName() + " " + p.getEventType());
                            Log.v("qqaase","progamme end "  );
                            list1.add(pr);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            i = p.next();
        }

        return list1;
    }



    /**
     * Does the same walk as parseXmlprogtv, with the same fixed event skipping, but over the
     * document fetched from the configured URL, so network reads happen on the calling thread
     * until END_DOCUMENT.
     */
    public static List<ItemProgram> parseXmlprogtv2(Context context,String ch) throws XmlPullParserException, IOException {
        XmlPullParser p = createXmlPullParserProgtv2(context,ch);
        List<ItemProgram> list1 = new ArrayList<ItemProgram>();
        int i = p.getEventType();
        while(i != XmlPullParser.END_DOCUMENT){
            switch(i){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if(p.getName().equals("programme")){
                        String s = p.getAttributeValue(null,"channel");
                        if(s.equals(ch)) {
                            Log.v("qqaase", "programme start " +s);
                            ItemProgram pr = new ItemProgram();
                            pr.start_time = time_string(context,p.getAttributeValue(null,"start"));
                            pr.stop_time = time_string(context,p.getAttributeValue(null,"stop"));
                            pr.start_millisec = time_mill(p.getAttributeValue(null,"start"));
                            pr.stop_millisec = time_mill(p.getAttributeValue(null,"stop"));
                            pr.desc = p.getAttributeValue(null,"desc");
                            Log.v("qqaase","1 " + p.getName() + " " + p.getEventType());
                            p.next();
                            p.next();
                            Log.v("qqaase","2 " + p.getName() + " " + p.getEventType());
                            p.next();
                            pr.text = p.getText();
                            Log.v("qqaase","3 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","4 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","5 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","6 " + p.getName() + " " + p.getEventType());
                            p.next();
                            Log.v("qqaase","7 " + p.getName() + " " + p.getEventType());
                            Log.v("qqaase","progamme end "  );
                            list1.add(pr);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.TEXT:
                    break;
            }
            i = p.next();
        }

        return list1;
    }

}
