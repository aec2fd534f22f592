package de.evbenia.core.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StringUtil {
    
    private static final int INITIAL_CACHE_SIZE = 1024 * 4;
    
    /** Der System-abhaenige Zeilenumbruch. */
    public static final String CRLF = System.getProperty("line.separator");
    
    /**
     * Mittels dieser Funktion kann ein beliebiges Object in
     * einen String umgewandelt werden. Ist das Object dabei
     * <code>null</code>, wird stattdessen ein leerer String
     * zurueckgeliefert.
     * 
     * @param element ein beliebiges Objekt
     * @return ein String
     */
    public static String saveNullToString(Object element) {
        // The result is trimmed. Null and blank input both give "", and " a " gives "a".
        return element == null ? "" : element.toString().trim();
    }
    
    /**
     * Setzt zwei Objecte ind der Paramtern in Relation.
     * Der Vergleich findet immer uaf Basis eines Strings statt.
     * <p>
     * Mittels <code>saveNullToString</code> koennen auch
     * <code>null</code>-Objekte uebergeben werden.
     * @see StringUtil#saveNullToString(Object)
     * 
     * @param el1
     * @param el2
     * @return true wenn beide Objekte vom String aus gleich sind.
     */
    public static boolean equal(Object el1, Object el2) {
        // Compares the trimmed toString forms. Null, "" and "  " are all equal, and " x" equals
        // "x".
        return saveNullToString(el1).equals(saveNullToString(el2));
    }
    
    /**
     * Setzt zwei Objekte ind der Paramtern in Relation.
     * Der Vergleich findet immer auf Basis eines Strings statt.
     * <p>
     * Mittels <code>saveNullToString</code> koennen auch
     * <code>null</code>-Objekte uebergeben werden.
     * @see StringUtil#saveNullToString(Object)
     * 
     * @param el1
     * @param el2
     * @return true wenn das eine ein null-Objekt (oder das
     * 		  andere dann nicht) 
     */
    public static boolean oneIsNull(Object el1, Object el2) {
        // True only when exactly one side is null or blank. Both blank or both filled gives false.
        boolean firstNullOrEmpty = "".equals(saveNullToString(el1).trim());
        boolean secondNullOrEmpty = "".equals(saveNullToString(el2).trim());
        if ((firstNullOrEmpty && !secondNullOrEmpty)
                || (secondNullOrEmpty && !firstNullOrEmpty)) {
            return true;
        }
        return false;
    }
    
    private static Comparator<String> comparator = new Comparator<String>() {
        @Override
        public int compare(String t1, String t2) {
            // A null element in the list makes the sort throw NullPointerException.
            return t1.compareToIgnoreCase(t2);
        }
    };
    
    /**
     * Sortiert eine Liste von Strings.
     * Caseinsensitive.
     * 
     * @param textes die Liste, die zu sortieren ist.
     */
    public static void sortIgnoringCase(List<String> textes) {
        Collections.sort(textes, comparator);
    }
    
    /**
     * Verbindet eine Collection von Objekten
     * (toString() wird benutzt) miteinandern auf einen String
     * mit dem uebergebenen Seperator.
     * <code>null</code>-Objekte werden dabei als leerer String eingefuegt.
     * 
     * @see StringUtil#join(Object[], String)
     * 
     * @param coll
     * @param seperator
     */
    public static String join(Collection<?> coll, String seperator) {
        // A null collection throws, because toArray is called directly.
        return join(coll.toArray(), seperator);
    }
    
    /**
     * Verbindet ein Array von Objekten (toString() wird benutzt)
     * miteinandern auf einen String
     * mit dem uebergebenen Seperator.
     * <code>null</code>-Objekte werden dabei als leerer String eingefuegt.
     * 
     * @param arr
     * @param seperator
     */
    public static String join(Object[] arr, String seperator) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between elements. {"a", null, "b"} with "," gives "a,,b", and an
        // empty array gives "".
        boolean inserted = false;
        for (Object object : arr) {
            if(inserted){
                sb.append(seperator);
            }
            sb.append(saveNullToString(object));
            inserted = true;
        }
        return sb.toString();
    }
    
    /**
     * Encodes with the platform default charset. Null text or an IOException gives an empty array.
     */
    public static byte[] toByteArray(String text) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if(text != null) {
            try {
                Writer writer = new OutputStreamWriter(bos);
                writer.write(text);
                writer.close();
            } catch (IOException ioe) {
                bos.reset();
            }
        }
        return bos.toByteArray();
    }
    
    /**
     * Decodes with the platform default charset, so it only reverses toByteArray on the same
     * platform. On IOException the text read so far is returned.
     */
    public static String getAsString(byte[] data) {
        Reader aReader = new InputStreamReader(new ByteArrayInputStream(data));
        StringBuffer aBuffer = new StringBuffer();
        try {
            int aNumRead = 0;
            char[] aBuf = new char[4096];
            while ((aNumRead = aReader.read(aBuf)) != -1) {
                aBuffer.append(aBuf, 0, aNumRead);
            }
            aReader.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return aBuffer.toString();
    }

    /**
     * Lowercases the leading run of characters that are not lowercase letters, after trimming.
     * "Hello" gives "hello", "URLParser" gives "urlParser", "ABC" gives "abc" and "AB CD" gives
     * "ab CD". Null or blank gives "".
     */
    public static String decapitalize(String string) {
        if (string != null && string.trim().length() != 0) {
            string = string.trim();
            int i = 0;
            char c = 0;
            for (; i < string.length(); i++) {
                c = string.charAt(i);
                if (Character.isLowerCase(c)
                        || Character.isWhitespace(c)) {
                    break;
                }
            }
            // A run longer than one that is followed by a lowercase letter gives back its last
            // capital, which starts the next word. In "URLParser" i drops from 4 to 3, so the "P"
            // stays.
            if (i > 1 && i < string.length() && !Character.isWhitespace(c)) {
                i--;
            }
            return new StringBuilder((i > 0 ? string.substring(0, i).toLowerCase() : ""))
                    .append(string.length() > i ? string.substring(i) : "").toString();
        } else {
            return "";
        }
    }

    public static String firstUpperCase(String text) {
        if (text == null || text.trim().length() == 0) {
            return "";
        }
        text = text.trim();
        // Works on the trimmed text, so "  abc" gives "Abc".
        return new StringBuilder(text.substring(0, 1).toUpperCase()).append(
                text.substring(1)).toString();
    }

    public static boolean isUpperCase(String string) {
        if (string == null || string.trim().length() == 0) {
            return false;
        }
        // Checks the first character of the untrimmed string, so " A" gives false.
        return Character.isUpperCase(string.charAt(0));
    }
    
    public static String normalizeLineBreaks(String text) {
        // The pattern puts the system separator first, so an existing separator matches as one
        // unit before single \r or \n is tried. Null text throws.
        text = text.replaceAll(CRLF + "|\\r|\\n", CRLF);
        return text;  
    }
    
    public static boolean hasLineBreaks(String text) {
        if(text.contains("\n") || text.contains("\r")) {
            return true;
        }
        return false;
    }
    
    /**
     * Cuts at the first \n or \r and appends elipse. "ab\r\ncd" with "..." gives "ab...". Text
     * without a break comes back unchanged, without elipse, and null stays null.
     */
    public static String getSingleLine(String txt, String elipse) {
        if(txt != null) {
            int posn = txt.indexOf('\n');
            int posr = txt.indexOf('\r');
            
            // first line break of either kind; -1 if there is none
            int pos = posn < 0 ? posr : (posr < 0 ? posn : Math.min(posn, posr));
            if(pos >= 0) {
                return new StringBuilder(txt.substring(0, pos)).append(elipse).toString();
            }
        }
        return txt;
    }
    
    
}
