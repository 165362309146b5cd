package de.alnofen.documenthub.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Converter {
    public static Date convertUnixTimeToDate( final long unixTime ){
        if( unixTime > 0)
            return new Date( unixTime * 1000L );
        else
            return new Date( 0 );
    }

    public static long parseNumber( final String str ){
        long parsed = 0L;
        try {
            parsed = Long.valueOf(str);
        } catch ( Exception e ){ }
        return parsed;
    }
    
	public static String stringToHEX(String str){
		if( str != null ){
			try {
				byte[] bytes = str.getBytes("UTF-8");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bytes.length; i++)
					sb.append(String.format("%02x", bytes[i] ));
				return sb.toString();
			} catch (UnsupportedEncodingException e) { }
		}
		return "";
	}
	
	public static String byteArrayToHex(byte[] ba) {
		StringBuffer sb = new StringBuffer(ba.length << 1);
		for (byte b : ba) {
			sb.append(Character.forDigit((b & 0xf0) >>> 4, 16));
			sb.append(Character.forDigit((b & 0x0f), 16));
		}
		return sb.toString();
	}
	
	public static byte[] hexToByteArray(String s) {
		if( s == null )
			return new byte[0];
	    int len = s.length();
	    byte[] data = new byte[(len + 1) >>> 1];
	    for (int i = len - 1, j = data.length - 1; j >= 0; i -= 2, j--) {
	        data[j] = (byte) ((i > 0 ? (Character.digit(s.charAt(i - 1), 16) << 4) : 0) + Character.digit(s.charAt(i), 16));
	    }
	    return data;
	}
	
	public static byte[] toBytes(char[] chars) {
		CharBuffer charBuffer = CharBuffer.wrap(chars);
		ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
		byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),byteBuffer.position(), byteBuffer.limit());
		Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
		Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
		return bytes;
	}

    public static SimpleDateFormat getDateFormatterUTC(){
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdfUTC;
    }

    public static String getSQLDateTimeStr( final SimpleDateFormat sdf, final Date input ){
        return sdf.format( input );
    }

    public static Date getDateFromSQLDateTime( final SimpleDateFormat sdf, String input ){
        Date date = null;
        try {
            date = sdf.parse( input );
        } catch (ParseException e) {
            return null;
        }
        return date;
    }

    public static String secondsToTime(int seconds){
        int secRest = seconds;
        int hours = secRest/3600;
        secRest -= hours*3600;
        int min = secRest/60;
        secRest -= min*60;

        StringBuilder sb = new StringBuilder();
        if( hours < 10 )
            sb.append('0');
        sb.append(hours);
        sb.append(':');
        if( min < 10 )
            sb.append('0');
        sb.append(min);
        sb.append(':');
        if( secRest < 10 )
            sb.append('0');
        sb.append(secRest);

        return sb.toString();
    }

    public static String remain(int remaining) {
        if( remaining > 36000 )
            return "> 10 h";
        else if( remaining > 3600 )
            return String.format("%d h", (remaining + 3599) / 3600);
        else if( remaining > 60 )
            return String.format("%d m", (remaining + 59) / 60);

        return String.format("%d s", remaining);
    }
}
