<?xml version="1.0" encoding="UTF-8"?>
<!-- Sample XMLTV programme guide (EPG) for two channels; EpgHelper reads the programme
     attributes start, stop, channel, desc and the text of the first child (title). -->
<tv>
<channel id="ch1">
  <display-name>Sample channel 1</display-name>
</channel>
<channel id="ch2">
  <display-name>Sample channel 2</display-name>
</channel>
<programme start="20240101200000 +0300" stop="20240101210000 +0300" channel="ch1" desc="Evening news">
  <title>News</title>
</programme>
<programme start="20240101210000 +0300" stop="20240101223000 +0300" channel="ch1" desc="A feature film">
  <title>Film</title>
</programme>
<programme start="20240101200000 +0300" stop="20240101203000 +0300" channel="ch2" desc="Cartoons for children">
  <title>Cartoons</title>
</programme>
<programme start="20240101203000 +0300" stop="20240101220000 +0300" channel="ch2" desc="Football match">
  <title>Sport</title>
</programme>
</tv>
