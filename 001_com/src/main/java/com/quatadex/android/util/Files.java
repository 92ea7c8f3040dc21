/*
 * Static file and stream helpers. They read a stream or file into lines, text, bytes or a
 * key-value map, split file names at the last dot, copy streams and files, and build random names.
 * Most readers turn I/O failures into a null or empty result instead of throwing. readMap builds
 * on readLines, and readAllBytes builds on copyStream.
 */
package com.quatadex.android.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Files {
	
	public static String[] readLines(final InputStream is) {
		BufferedReader br = null;
		final List<String> data = new ArrayList<String>();
		
		try {
			// Closing the reader in finally also closes the given stream; an IOException while
			// reading discards the lines read so far and gives null.
			br = new BufferedReader(new InputStreamReader(new DataInputStream(is)),1024);
			String line;
			
			while ((line = br.readLine()) != null) {
				data.add(line);
			}
		} catch (final IOException e) {
			return null;
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (final IOException e) {
				// ignored
			}
		}
		return data.toArray(new String[data.size()]);
	}
	
	public static String[] readLines(final File file) {
		if (file == null) {
			throw new IllegalArgumentException("File must not be null.");
		}
		try {
			final InputStream is = new FileInputStream(file);
			// A missing file gives null, the same result as a read error.
			return readLines(is);
		} catch (final FileNotFoundException e) {
			return null;
		}
	}
	
    public static String readFile(final File file, long offset) {
        if (file == null) {
            throw new IllegalArgumentException("File must not be null.");
        }
        final StringBuilder sb = new StringBuilder();
        BufferedReader br = null;

        try {
            final char[] buffer = new char[1024];
            br = new BufferedReader(new FileReader(file), buffer.length);
            // The offset counts characters after decoding with the default charset, not bytes; an
            // offset past the end gives an empty string.
            br.skip(offset);

            int read = 0;
            while ((read = br.read(buffer)) >= 0) {
                sb.append(String.valueOf(buffer, 0, read));
            }
        } catch (final IOException e) {
            return null;
        } finally {
            try {
				if (br != null) {
					br.close();
				}
			} catch (final IOException e) {
				// ignored
			}
        }
        return sb.toString();
    }
	
	public static boolean read(final InputStream is, final byte[] target) throws IOException {
		if (is == null) throw new IllegalArgumentException("Stream must not be null");
		if (target == null) throw new IllegalArgumentException("Target array must not be null");
		int read = 0;
		// Keeps reading until target is full, since one read may return fewer bytes; a zero-length
		// target returns true at once.
		while (read < target.length) {
			int rc = is.read(target, read, target.length - read);
			// If the stream ends before the array is full, the result is false and the bytes read
			// so far stay in target.
			if (rc < 0) return false;
			read += rc;
		}
		return true;
	}
	
	@SuppressWarnings("unused")
	public static String readAll(final InputStream stream) {
		if (stream == null) throw new IllegalArgumentException("Stream must not be null");
		// The bytes are decoded once at the end, so a character split between two chunks stays whole.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		
		byte[] buffer = new byte[ 256 ];
		int len = 0;
		try {
			while ((len = stream.read(buffer)) >=0 ) {
				bytes.write(buffer, 0, len);
			}
		} catch (final IOException e) {
			return null;
		}
		// ByteArrayOutputStream.toString decodes with the platform default charset.
		return bytes.toString();
	}

    public static byte[] readAllBytes(final InputStream is) {
        if (is == null) {
            throw new IllegalArgumentException("Strram must not be null");
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
        // Errors in copyStream are not reported, so the array holds whatever was read before a
        // failure.
        copyStream(is, baos);
        return baos.toByteArray();
    }
	
	public static void copyStream(final InputStream is, final OutputStream os) {
		if (is == null) {
			throw new IllegalArgumentException("Input stream must not be null");
		}		
		if (os == null) {
			throw new IllegalArgumentException("Output stream must not be null");
		}
		// Neither stream is closed here; that stays with the caller, and an IOException just ends
		// the copy.
		final byte[] buffer = new byte[ 256 ];
		int len = 0;
		try {
			while ((len = is.read(buffer)) >=0 ) {
				os.write(buffer, 0, len);
			}
		} catch (final IOException e) {
			// ignored
		}
	}
	
	public static Map<String,String> readMap(final InputStream f) {
		final Map<String,String> map = new HashMap<String, String>();
		final String[] lines = readLines(f);
		// A read error gives no lines, and so an empty map.
		if (lines == null) {
			return map;
		}
		
		for (String l : lines) {
			// Only the text up to the second colon counts: "host: a:b" splits to host, a, b and
			// stores host -> a. Lines with no colon are skipped, and a later duplicate key
			// overwrites an earlier one.
			final String[] parts = l.split(":");
			if (parts.length >=2) {
				for (int i=0;i<parts.length;i++) {
					parts[i] = parts[i].trim();
				}
				map.put(parts[0], parts[1]);
			}
		}
		return map;
	}
	
	public static Map<String,String> readMap(final File file) {
		try {
			final FileInputStream fis = new FileInputStream(file);
			return readMap(fis);
		} catch (final FileNotFoundException e) {
			return new HashMap<String,String>();
		}
	}
	
	public static String getExtension(final String filename) {
		if (filename == null) {
			return null;
		}
		final int pos = filename.lastIndexOf('.');
		if (pos == -1) {
			return "";
		} else {
			// The extension includes the dot: "a.tar.gz" gives ".gz", and a name with no dot gives
			// an empty string.
			return filename.substring(pos);
		}
	}
	
	public static String getBaseName(final String filename) {
		if (filename == null) {
			return null;
		}
		final int pos = filename.lastIndexOf('.');
		if (pos == -1) {
			return filename;
		} else {
			// Cuts at the last dot, so "a.tar.gz" gives "a.tar".
			return filename.substring(0,pos);
		}
	}
	
    public static void copyFile(File src, File dst) throws IOException {
        // A destination that does not exist is created first; failing to create it throws a bare
        // IOException.
        if (!dst.exists() && !dst.createNewFile()) {
            throw new IOException();
        }

        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            FileChannel ic = inStream.getChannel();

            outStream = new FileOutputStream(dst);
            FileChannel oc = outStream.getChannel();

            // Copies ic.size() bytes from the source channel into the destination, starting at
            // position 0.
            oc.transferFrom(ic, 0, ic.size());
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    public static String getRandomName(final String prefix, final String suffix) {
    	String pre, su;
    	// A null prefix or suffix counts as empty, so getRandomName(null, ".png") gives the random
    	// part followed by ".png".
    	if (prefix == null) {
    		pre = "";
    	} else {
    		pre = prefix;
    	}
    	if (suffix == null) {
    		su = "";
    	} else {
    		su = suffix;
    	}
    	final String rnd = StringUtil.randomString();
    	
        return pre+rnd+su;
    }
	
}
