package de.evbenia.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

/**
 * Path helpers treat '/' as the only separator; most first turn backslashes into slashes, so "a\b"
 * and "a/b" give the same result.
 */
public class FileUtil {

	/** Use the protocol:path schematic for specifying external locations (incl. URLs).<br>
	 * If a location is stated inside Jam without ':', then the location is interpreted as a local path.<br>
	 * Example:<br>
	 * "ftp:/localhost:/modis/my.jam"
	 */
	public final static String PROTOCOL_COLON = ":";

	/** The slash is always the separator inside Jam. If reading external sources, the backslashes will be replaced by slashes. */
	public final static String SEPARATOR = "/";

	/** The regular expression to match against to identify backslashes. */
	private final static String BACKSLASH = "\\\\";

	/** The dot that separates the file extension. */
	private final static String DOT = ".";

	/**
	 * Reads the complete stream as text.
	 * @param stream the stream to be read. it will be closed, if all data has been read.
	 * @return all data that was read as text
	 * @throws IOException in case of an I/O problem while reading data from the stream.
	 */
	public static String read( InputStream stream ) throws IOException {
		// The stream is closed only after everything was read; if reading throws, it stays open.
		String result = readKeepOpen( stream,-1 );
		stream.close();
		return result;
	}

	/**
	 * Reads the complete stream as text.
	 * <p>
	 * This function is very similar to {@link #read(InputStream stream)}, but also allows to specify a limit how
	 * much data should be read. It cannot be guaranteed that exactly maxlength bytes will be transferred, but this
	 * is a maximum value. When the limit is exceeded, the function will return and does not close the stream! The
	 * stream must be closed by the caller!
	 * 
	 * @param stream the stream to be read. Must be closed by the caller, if not all was read completely.
	 * @param maxlength maximum number of characters to read, a value that is < 1 defaults to unlimited (same as {@link #read(InputStream) read})
	 * @return all data that was read as text
	 * @throws IOException in case of an I/O problem while reading data from the stream.
	 */
	public static String readKeepOpen( InputStream stream, int maxlength ) throws IOException {
		// Bytes are decoded with the platform default charset. The limit counts characters and is
		// checked only after each chunk, so it can be exceeded by up to one buffer: with maxlength
		// 5000, two full reads return 8192 characters.
		Reader aReader = new InputStreamReader( stream );
		final StringBuffer aString = new StringBuffer();
		final char[] chars = new char[4096];
		int len;
		while ( (len=aReader.read( chars ) ) != -1) {
			aString.append( chars, 0, len );
			if ( maxlength > 0 ) {
				maxlength -= len;
				// Once the limit is reached the loop stops before the end of the stream, so the
				// caller still owns the open stream.
				if ( maxlength <= 0 ) break;
			}
		}
		return aString.toString();
	}

	/**
	 * Writes the text from the string to the writer.
	 * @param writer the Writer to write to, will be closed after writing the complete string
	 * @param text the text that is to be written
	 * @throws IOException in case of an I/O problem while writing data to the writer.
	 */
	public static void write( Writer writer, String text ) throws IOException {
		if ( writer == null ) throw new IllegalArgumentException( "Writer must not be null!" );
		StringReader reader = new StringReader( text );
		copyData( writer, reader );
	}

	/**
	 * Copies the data from a reader to a writer
	 * @param writer the Writer to write to, will be closed after writing the complete string
	 * @param reader the Reader to read from, will be closed after reading successfully
	 * @throws IOException in case of an I/O problem while reading from/ writing to a reader.
	 */
	public static void copyData( Writer writer, Reader reader ) throws IOException {
		if ( writer == null ) throw new IllegalArgumentException( "Writer must not be null!" );
		char[] chars = new char[4096];
		int len;
		while((len = reader.read(chars)) != -1) writer.write(chars, 0, len);
		// Reader and writer are closed only after the whole copy succeeded; an exception inside
		// the loop leaves both open.
		reader.close();
		writer.close();
	}

	/**
	 * Reads the data from the input stream, and writes it to the output stream. Both, input and output stream
	 * must not be null!
	 * 
	 * @param out the stream to write to
	 * @param in the stream to read from
	 * @throws IOException
	 */
	public static void copyData( OutputStream out, InputStream in ) throws IOException {
		if ( in == null || out == null )
			throw new IllegalArgumentException( "Streams must not be null!" );
		byte[] buffer = new byte[4096];
		int len;
		// Neither stream is closed here; the caller keeps ownership of both.
		while((len = in.read(buffer)) != -1) 
			out.write(buffer, 0, len);
	}

	/** 
	 * Returns the last segment of a path; for a filename the same is returned as {@link #getFileNameWithExtension(String)}.
	 * <br>The parameter is normalized (= backslashes replaced by slashes).
	 * @param path the path to split into its last segment
	 * @return the last part of the path, or filename
	 */
	public static String lastPathSegment( String path ) {
		if ( path == null ) return "";
		path = normalize( path );
		// Only one trailing slash is dropped, so "a/b/" yields "b" rather than an empty segment.
		if ( path.endsWith( SEPARATOR ) )
			path = path.substring( 0, path.length()-1 );
		int pos = path.lastIndexOf( SEPARATOR );
		return pos < 0 ? path : path.substring( pos+1 );
	}

	/** Returns the path without the filename.<br>
	 * The returned value is normalized (= backslashes replaced by slashes).
	 * @param path the path to be used
	 * @return the directory part of the path as prefix
	 */
	public static String getDirectory( String path ) {
		if ( path == null ) return "";
		path = normalize( path );
		int pos = path.lastIndexOf( SEPARATOR );
		// The directory keeps its trailing slash: "a/b/c.txt" gives "a/b/", a bare "c.txt" gives
		// "".
		return pos < 0 ? "" : path.substring( 0, pos+1 );
	}

	/** Returns the filename including the file extension and without any path specification.<br>
	 * The returned value is normalized (= backslashes replaced by slashes).
	 * @param path the path or filename to be used
	 * @return the file name part of the path with extension
	 */
	public static String getFileNameWithExtension( String path ) {
		if ( path == null ) return "";
		path = normalize( path );
		int pos = path.lastIndexOf( SEPARATOR );
		return pos < 0 ? path : path.substring( pos+1 );
	}

	/** Returns the filename without the file extension and without any path specification.<br>
	 * The returned value is normalized (= backslashes replaced by slashes).
	 * @param path the path or filename to be used
	 * @return the file name part of the path without extension
	 */
	public static String getFileName( String path ) {
		if ( path == null ) return "";
		path = normalize( path );
		// The protocol prefix is cut at the last colon first, so "ftp:/localhost:/modis/my.jam"
		// becomes "/modis/my.jam" and finally "my".
		int pos = path.lastIndexOf( PROTOCOL_COLON );
		path = pos < 0 ? path : path.substring( pos+1 );
		
		pos = path.lastIndexOf( SEPARATOR );
		path = pos < 0 ? path : path.substring( pos+1 );
		
		pos = path.lastIndexOf( DOT );
		// Only the last extension is removed ("a.tar.gz" gives "a.tar"); a dot at position 0 keeps
		// names like ".profile" whole.
		return pos <= 0 ? path : path.substring( 0, pos );
	}

	/** Returns the extension from the path. If there is no extension (no '.'), then an empty string is returned.<br>
	 * The returned value is normalized (= backslashes replaced by slashes).
	 * @param path the path or filename to be used
	 * @return the file extension (between the last '.' and the next slash or end); if the filename does not contain
	 * a '.', or it is the first character of the name (or directory), then an empty string is returned
	 */
	public static String getExtension( String path ) {
		if ( path == null ) return "";
		path = normalize( path );
		// Unlike getFileName, no protocol prefix is removed; only the part after the last slash is
		// inspected.
		int pos = path.lastIndexOf( SEPARATOR );
		path = pos < 0 ? path : path.substring( pos+1 );
		
		pos = path.lastIndexOf( DOT );
		// "a.tar.gz" gives "gz"; ".profile" and "README" give "".
		return pos <= 0 ? "" : path.substring( pos+1 );
	}

	/** Replaces all backslashes with a slash
	 * @param path the path to be normalized
	 * @return the path with each backslash replaced by a forward slash
	 */
	public static String normalize( String path ) {
		// BACKSLASH is a regular expression matching one backslash; the replacement "/" holds no
		// '$' or backslash, so it is inserted literally.
		return path == null ? null : path.replaceAll( BACKSLASH, SEPARATOR );
	}

	/** Appends the path segment to the prefix. Exactly one slash is placed between prefix and segment, unless
	 * the prefix does not end with a slash and the segment starts with one.
	 * @param prefix the path or filename to be used as prefix
	 * @return the prefix + path segment, or the segment if null was passed as prefix
	 */
	public static String appendPath( String prefix, String p ) {
		// A null or empty prefix returns the segment unchanged, so no leading slash is introduced.
		if ( prefix == null || prefix.length() == 0 ) return p != null ? p : "";
		if ( p == null ) return prefix;
		
		if ( prefix.endsWith( SEPARATOR ) )
			return p.startsWith( SEPARATOR ) ? prefix + p.substring( 1 ) : prefix + p;
		
		// An empty segment still adds the separator: "a" + "" gives "a/".
		return p.startsWith( SEPARATOR ) ? prefix + p : prefix + SEPARATOR + p;
	}

	/** Appends the extension to the path. If the path already ends with the extension, then it isn't modified.
	 * @param path the path or filename to be used
	 * @param ext the extension to be added; if null, the path is returned unchanged
	 * @return the path with the ending ext
	 */
	public static String appendExtension( String path, String ext ) {
		// An empty path yields "" even when an extension is given.
		if ( path == null || path.length() == 0 ) return "";
		if ( ext == null ) return path;
		// The dot is optional: both "jam" and ".jam" turn "x" into "x.jam", and "x.jam" stays
		// unchanged.
		if ( ! ext.startsWith( DOT ) ) ext = DOT + ext;
		return path + ( ! path.endsWith( ext ) ? ext : "" );
	}

	/** Converts the package name, e.g. "de.evbenia.core.antlr" to a "de/evbenia/core/antlr" path segment.
	 * @param packageName the package to be converted
	 * @return the path as converted from the package
	 */
	public static String packageToPath( String packageName ) {
		// The dot is escaped because replaceAll takes a regular expression; an unescaped "." would
		// replace every character.
		return packageName != null ? packageName.replaceAll("\\.", SEPARATOR) : "";
	}
	
	/**
	 * Adapts or creates a path. Backslashes inside the path are replaced by slashes.
	 * If the path does not start with slash it will be automatically added.
	 * @param path - the path for normalization
	 * @return the normalized path
	 */
	public static String normalizePath(String path) {
		// Unlike normalize, null maps to "/" and the result always starts with a slash: "a\b"
		// gives "/a/b".
		if (path == null) return "/";
		path = path.replaceAll( BACKSLASH, SEPARATOR);
		
		return path.startsWith(SEPARATOR) ? path : SEPARATOR + path;
	}
	
	/**
	 * Check by using {@link FileUtil#adaptName(String)} if the given String name was used directly or
	 * if adaption was required.
	 * @param name
	 * @return {@code true} if no changes to the name string should be made; {@code false} otherwise
	 */
	public static boolean checkSuspectChars(String name) {
		// A null name gives false, since adaptName returns "" which does not equal null; an empty
		// name gives true.
		return adaptName(name).equals(name);
	}

	/**
	 * Ensures that the passed path segment can be used for a filename, too
	 * (common invalid chars are /\<>|?"*,: and blanks). Characters will be removed if they are not supported
	 * or better not used (e.g. space), as well as non-ASCII characters.<br>
	 * Any slashes inside the segment will be ignored/ removed; a sub folder must be created consecutively.
	 * @param name the segment to be adapted
	 * @return the same segment with all invalid chars or space removed. If name was null, or empty, an empty String will be returned.
	 */
	public static String adaptName(String name) {
		// Listed characters are dropped, not replaced: "my file.jam" becomes "myfile.jam", and a
		// name made only of such characters becomes "".
		StringBuilder sb = new StringBuilder();
		if ( name != null ) {
			for (char c: name.toCharArray()) {
				switch (c) {
				case '\\':
				case '/':
				case '<':
				case '>':
				case '|':
				case '?':
				case '"':
				case '*':
				case ',':
				case ':':
				case ' ':
				case '\t':
					// linux/ windows: invalid and not (parts of) text or desired names
					break;
				default:
					// Characters with a code above 128 are dropped as well.
					if ( c > 128 )
						// none-ascii
						break;
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Same as {@link #adaptName(String)}, but keeps non-ASCII characters.
	 * @param name the segment to be adapted
	 * @return the same segment with all invalid chars or space removed
	 */
	public static String adaptNameKeepingNonAscii(String name) {
		StringBuilder sb = new StringBuilder();
		if ( name != null ) {
			for (char c: name.toCharArray()) {
				switch (c) {
				case '\\':
				case '/':
				case '<':
				case '>':
				case '|':
				case '?':
				case '"':
				case '*':
				case ',':
				case ':':
				case ' ':
				case '\t':
					// linux/ windows: invalid and not (parts of) text or desired names
					break;
				default:
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Recursively delete dirs.
	 * @param dir the file or directory to be deleted
	 * @return {@code true} if everything was deleted
	 */
    public static boolean deleteDir( File dir ) {
        // Children go first because File.delete fails on a non-empty directory; the first failure
        // stops the walk and leaves the remaining entries in place.
        if ( dir.isDirectory() ) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir( new File( dir, children[i] ) );
                if ( !success ) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Creates all missing directories for the given path.<br>
     * The path is the full path, but the last segment is handled as filename and is therefore ignored.
     * @param path the path for which all (missing) directories should be created in the filesystem
     * @return the directory File object for the path
     */
    public static File mkdirs( String path ) {
    	// Only the directory part is created: "out/a/b.txt" and "out/a/" both create "out/a".
    	File file = new File(FileUtil.getDirectory( path ));
    	file.mkdirs();
    	return file;
    }

    /**
     * Copies the files from the old directory to the new directory.
     * @param oldDir - file path by searching for old directory
     * @param newDir - file path by searching for new directory
     */
    public static void copyDir(String oldDir, String newDir) throws IOException {
    	// Only the directory part of oldDir is used, so "src/x" copies all of "src/"; both
    	// arguments should end with a slash, which is why the recursive call appends one.
    	File file = new File(FileUtil.getDirectory( oldDir ));
		if (file.exists()) {
			// newDir needs its trailing slash here too, since mkdirs ignores the last segment.
			FileUtil.mkdirs( newDir );
			String[] children = file.list();
			for (String child : children) {
				File cFile = new File(file, child);
				if (cFile.isDirectory()) {
					copyDir(cFile.toString() + "/", newDir + child + "/");
				} else {
					// Both file streams are closed even if opening or copying fails.
					try (FileInputStream is = new FileInputStream(cFile);
							FileOutputStream os = new FileOutputStream(newDir + "/" + child)) {
						copyData( os, is );
					}
				}
			}
		}
    }

}
