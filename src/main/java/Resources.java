/*
 * Static helpers for string table loading from a '|'-separated resource, word wrapping for
 * bitmap-font text, random numbers and integer square roots. They also cover size-dependent image
 * loading with a cache and rotation, little-endian byte packing and a checkerboard fill. configure
 * must run before any image call, because it sets the canvas, directory and suffix that paths and
 * rotateImage rely on.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Resources
{
	private static String[] strings;
	private static Random random = null;
	private static String suffix;
	private static String basePath = null;
	private static String lastError = "";
	private static Hashtable imageCache = new Hashtable();
	private static HockeyCanvas canvas;

	public static final int STORY_ORDER[] = {3,1,2,0};
	/**
	 * Maps an alien index to its row of 29 strings in getTableString.
	 */
	public static final int ROW_MAP[] = {3,2,0,1};
	public static final int NEXT_ALIEN[] = {-1,2,0,1};

	public static void loadStrings(String path, Object owner)
	{
		// The table has a fixed 181 entries.
		strings = new String[181];
		
		try
		{
			InputStream in = owner.getClass().getResourceAsStream(path);
			InputStreamReader reader = new InputStreamReader(in);

			// Chunks of 1024 chars are read; characters up to each '|' are upper-cased into
			// buffer2, and b carries over, so one string may span two chunks.
			char buffer[] = new char[1024];
			char buffer2[] = new char[1024];
			int read;
			int s=0, last=-1, b=0;
			boolean line = false;
			read_file:
			while((read = reader.read(buffer, 0, buffer.length)) != -1)
			{
				last = 0;
				if(line)
				{
					// line means the previous chunk ended right after a separator, so leading
					// whitespace is skipped here; start -1 makes index 0 checked too. A chunk of
					// only whitespace ends reading.
					last = skipWhitespace(buffer, -1, read);
					if(last == read)
						break read_file;
				}
				
				read_string:
				for(;;)
				{
					if(s == strings.length)
					{
						System.out.println(path+" too many strings, "+(s-1));
					}
					
					while(last < read && buffer[last] != '|')
					{
						buffer2[b] = Character.toUpperCase(buffer[last]);
						last++;
						b++;
						// A string reaching 1023 chars stops loading, leaving later entries null.
						if(b < buffer2.length - 1)
							continue;
						else
						{
							System.out.println(path+" buffer overflow, "+(s-1));
							return;
						}
					}
					
					if(last < read)//finished reading string
					{
						strings[s] = new String(buffer2, 0, b);
						b = 0;
						s++;
						// Skips the '|' and any newlines, returns or spaces after it.
						last = skipWhitespace(buffer, last, read);
						line = last == read;
					}
					//didn't finish, need another buffer
					if(last >= read)
					{
						if(read == -1)
							break read_file;
						else
							continue read_file;
					}
					else//start reading the next string
						continue read_string;
				}
			}
			// Only a count mismatch is reported; missing entries stay null.
			if(s != strings.length)
				System.out.println(path+" has "+s+" entries");
			
			reader.close();
		}
		catch(IOException exc)
		{
			System.out.println("file not found!");
		}
	}

	private static int skipWhitespace(char[] buffer, int start, int length)
	{
		// The char at start is never examined, so passing a separator's index skips it; returns
		// length when only whitespace remains.
		int i = start;
		do{
			++i;
			if(i == length)
				return i;
		}while(buffer[i] == '\n' || buffer[i] =='\r' || buffer[i] == ' ');
		return i;
	} 

	public static String getString(int id)
	{
		// A negative id gives null, and an id past the table gives a placeholder text.
		if(id < 0)
			return null;
		if(id >= strings.length)
		{
			return "String missing, panic!";
		}
		return strings[id];
	}

	public static String getTableString(int alien, int index)
	{
		// Rows hold 29 strings, e.g. alien 0 maps to row 3, ids 87 to 115.
		return getString(29*ROW_MAP[alien] + index);
	}

	public static void wrapText(String src, BitmapFont font, int width, Vector lines, Vector alignOffset)
	{
		if(width < 10)
			throw new IllegalArgumentException("Width is too small!");

		char[] text = src.toCharArray();
		int start = 0;
		int lastSpace = -1;
		int spaceWidth = 0;
		int lineWidth = 0;

		lines.removeAllElements();
		alignOffset.removeAllElements();
		for(int i=0;i<text.length;++i)
		{
			char c = text[i];
			// Each character is measured through a label, so widths follow the font.
			lineWidth += font.createLabel(String.valueOf(c)).getWidth();
			if(c == '\n')
			{
				lines.addElement(new String(text,start, i-start));
				// The offset centres the line, e.g. width 100 and a 60 px line give 20.
				alignOffset.addElement(new Integer( (width-lineWidth)>>1 ));
				lastSpace = -1;
				start = i+1;
				lineWidth = 0;
			}
			else
			{
				if(c == ' ' || c == '\t')
				{
					lastSpace = i;
					spaceWidth = lineWidth;
				}

				if(lineWidth > width)
				{
					// With no space on the line, the word is split mid-word with offset 0.
					if(lastSpace == -1)
					{
						lines.addElement(new String(text, start, (--i)-start));
						alignOffset.addElement(new Integer(0));
						start = i;
						lineWidth = 0;
					}
					else
					{
						// Keeps only the width of the characters after the space for the next
						// line.
						lineWidth -= spaceWidth;
						alignOffset.addElement(new Integer( (width-spaceWidth)>>1 ));
						lines.addElement(new String(text, start, lastSpace-start));
						start = lastSpace+1;
						lastSpace = -1;
					}
				}
			}
		}
		if(text.length - start > 0)
		{
			alignOffset.addElement(new Integer( (width-lineWidth)>>1 ));
			lines.addElement(new String(text, start, text.length-start));
		}
	}

	public static int randomInt(int mod)
	{
		// mod below 2 is returned unchanged; otherwise the result is in 0 to mod-1, seeded from
		// the clock on first use.
		if(mod < 2)
			return mod;

		if(random == null)
			random = new Random(System.currentTimeMillis());
		return Math.abs(random.nextInt()%mod);
	}

	public static int integerSqrt(int n)
	{
		if(n < 0)
			throw new ArithmeticException("No square root for negative number");

		// Digit-by-digit root returning the floor, e.g. 10: bit starts at 4, giving x=6 and y=4,
		// then x=1 and y=3, so it returns 3.
		int x = n;
		int y = 0;
		int bit = 1<<30;
		while(bit > x)
			bit = bit >> 2;

		while(bit != 0)
		{
			if(x >= y+bit)
			{
				x -= y + bit;
				y += bit << 1;
			}

			y >>= 1;
			bit = bit >> 2;
		}

		return y;
	}

	public static Image loadImage(String name)
	{
		return loadImageWithSuffix(name, true);
	}
	
	public static Image loadImageWithSuffix(String name, boolean useSuffix)
	{
		// The suffix is part of the key so that sizes don't collide; failed loads are not cached
		// and are retried on each call.
		String key = name;
		if(useSuffix)
			key += suffix;
		Image image = (Image)imageCache.get(key);
		if(image == null)
		{
			image = loadImageFileWithPath(name, useSuffix);
			if(image != null)
				imageCache.put(key, image);
		}

		return image;
	}

	public static Image loadImageFile(String name)
	{
		return loadImageFileWithPath(name, true);
	}
	
	public static Image loadImageFileWithPath(String name, boolean local)
	{
		String path;
		// Local names use the size directory and suffix, the others the root with no suffix; on
		// failure the result is null and the path is added to lastError.
		if(local)
			path = basePath + name + suffix + ".png";
		else
			path = "/" + name + ".png";
	
		Image image = null;
		try
		{
			image = Image.createImage(path);
		}catch(IOException exc)
		{
			lastError = lastError+"couldn't load: "+path;
			DebugLog.print("couldn't find:"+path);
		}
		return image;
	}

	public static Image loadScaledImage(String name, int transform)
	{
		return loadScaledImageWithSuffix(name, transform, true);
	}
	
	public static Image loadScaledImageWithSuffix(String name, int transform, boolean useSuffix)
	{
		// The transform is part of the key, so each rotation is cached apart from the plain image.
		String key = name + "t" + transform;
		if(useSuffix)
			key += suffix;
		Image image = (Image)imageCache.get(key);
		if(image == null)
		{
			image = rotateImage(loadImageWithSuffix(name, useSuffix), transform);
			if(image != null)
				imageCache.put(key, image);
		}
		return image;
	}

	public static Image rotateImage(Image image, int transform)
	{
		// On platform 1 at width 128, mirror and 180-degree rotation copy pixels by hand;
		// elsewhere createImage applies the transform.
		if(canvas.getPlatform() == 1 && canvas.getWidth() == 128)
		{
			int width = image.getWidth();
			int height = image.getHeight();
			int[] src = new int[width*height];
			int[] dst = new int[width*height];
			image.getRGB(src, 0, width, 0, 0, width, height);
			if(transform == Sprite.TRANS_MIRROR)
			{
				for(int y=0; y<height; ++y)
				{
					for(int x=0; x<width; ++x)
					{
						dst[y*width+width-x-1] = src[y*width+x];
					}
				}
			}
			else if(transform == Sprite.TRANS_ROT180)
			{
				for(int y=0; y<height; ++y)
				{
					for(int x=0; x<width; ++x)
					{
						dst[(height-y-1)*width+width-x-1] = src[y*width+x];
					}
				}
			}
			return Image.createRGBImage(dst, width, height, true);
		}
		else
			return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
	}

	public static void configure(HockeyCanvas canvas)
	{
		Resources.canvas = canvas;
		basePath = "/";
		
		// Below 176 px uses small images, 176 to 239 medium and 240 or more big.
		if(canvas.getWidth() < 176)
		{
			suffix = "_128";
			basePath = "/small/";
		}
		else if(canvas.getWidth() > 128 && canvas.getWidth() < 240)
		{
			suffix = "_176";
			basePath = "/medium/";
		}
		else
		{
			suffix = "_240";
			basePath = "/big/";
		}

	}

	public static String getLastError()
	{
		return lastError;
	}

	public static int writeIntLE(byte[] buf, int val, int i)
	{
		// Least significant byte first, e.g. 0x01020304 is stored as 04 03 02 01; returns the next
		// free index.
		buf[i++] = (byte)((val) & 0xFF);
		buf[i++] = (byte)((val>>8) & 0xFF);
		buf[i++] = (byte)((val>>16) & 0xFF);
		buf[i++] = (byte)((val>>24) & 0xFF);
		return i;
	}

	public static int readIntLE(byte[] buf, int i)
	{
		return ((buf[i+3] & 0x000000FF) <<24) +
			((buf[i+2] & 0x000000FF) <<16) +
			((buf[i+1] & 0x000000FF) <<8) +
			((buf[i] & 0x000000FF));
	}

	public static short readShortLE(byte[] buf, int i)
	{
		// The cast makes values from 0x8000 up negative.
		return (short)(((buf[i+1] & 0x000000FF) << 8) + (buf[i] & 0x000000FF)); 
	}

	public static int writeShortLE(byte[] buf, int val, int i)
	{
		buf[i++] = (byte)((val) & 0xFF);
		buf[i++] = (byte)((val>>8) & 0xFF);
		return i;
	}

	public static void fillCheckerboard(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(0xDD093048);
		boolean pixel = false;
		for(int h=y; h<y+height; ++h)
		{
			// Starting parity flips each row, so set pixels form a checkerboard; each one is drawn
			// as a one-point line.
			pixel = (h&1) == 1;
			for(int w=x; w<x+width; ++w)
			{
				if(pixel)
					g.drawLine(w, h, w, h);//think of a way to do this faster
				pixel = !pixel;
			}
		}
	}
}
