/*
 * Loads resources from the jar's root as bytes or images. loadBytes() serves a preloaded copy when
 * one is cached, and otherwise reads the resource afresh. preload() fills that cache and release()
 * empties one entry, so callers control how long bytes stay in memory.
 */
package pinball.game;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/* Reads images and data from the jar's root; preload() keeps their bytes until release(). */
public final class ResourceLoader {
	private static ResourceLoader instance;

	private final Hashtable cache = new Hashtable();

	public static ResourceLoader getInstance() {
		if (instance == null) {
			instance = new ResourceLoader();
		}
		return instance;
	}

	public void preload(String[] names) {
		for (int i = 0; i < names.length; i++) {
			cache.put(names[i], loadBytes(names[i]));
		}
	}

	public void release(String name) {
		cache.remove(name);
	}

	public byte[] loadBytes(String name) {
		// A cached entry wins over the jar, so preloaded bytes are served until release() drops
		// them.
		byte[] cached = (byte[]) cache.get(name);
		if (cached != null) {
			return cached;
		}
		InputStream in = getClass().getResourceAsStream("/" + name);
		if (in == null) {
			// A missing resource fails at once instead of giving null.
			throw new RuntimeException("missing resource " + name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Reads in 1024-byte pieces until the end, whatever the stream's size.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public Image loadImage(String name) {
		byte[] bytes = loadBytes(name);
		return Image.createImage(bytes, 0, bytes.length);
	}
}
