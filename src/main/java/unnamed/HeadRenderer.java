/*
 * Turns a player name into an OpenGL texture id for that player's head image, loading it in the
 * background. getHeadTexture returns a cached id, or returns -1 and starts a daemon thread that
 * reads the image from the disk cache or downloads and saves it, then queues an upload task.
 * processGLQueue must be called on the GL thread to run those tasks, which create the texture and
 * record its id in textureCache. loadingStatus marks names in flight so each name has at most one
 * loader at a time.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

public class HeadRenderer {
   /**
    * Maps name to texture id; a plain HashMap written only by queued upload tasks and clearCache.
    */
   private static final Map textureCache = new HashMap();
   // Synchronized: loader threads remove names while the game thread reads and adds them.
   static final Map loadingStatus = Collections.synchronizedMap(new HashMap());
   /**
    * Filled by loader threads and drained by processGLQueue, hence a concurrent queue.
    */
   private static final Queue glTaskQueue = new ConcurrentLinkedQueue();
   private static final File CACHE_DIR = new File("cache/heads/");

   /**
    * Returns -1 while loading and after a failed load; a failure clears the name's status, so the
    * next call starts a fresh attempt.
    */
   public static int getHeadTexture(final String playerName) {
      if(textureCache.containsKey(playerName)) {
         return ((Integer)textureCache.get(playerName)).intValue();
      } else if(loadingStatus.containsKey(playerName)) {
         return -1;
      } else {
         // Marked before the thread starts, so a second call during the load returns -1 instead of
         // spawning another loader.
         loadingStatus.put(playerName, Boolean.valueOf(true));
         Thread loader = new Thread(new Runnable() {
            public void run() {
               try {
                  final BufferedImage img = HeadRenderer.downloadHead(playerName);
                  if(img != null) {
                     // texture upload has to happen on the GL thread, see processGLQueue
                     HeadRenderer.glTaskQueue.add(new Runnable() {
                        public void run() {
                           int texId = HeadRenderer.uploadToGL(img);
                           HeadRenderer.textureCache.put(playerName, Integer.valueOf(texId));
                           HeadRenderer.loadingStatus.remove(playerName);
                           System.out.println("Uploaded: " + playerName + " (texId: " + texId + ")");
                        }
                     });
                  } else {
                     // No image: cleared so the name is retried later; on success the upload
                     // task clears it after textureCache.put, on an error the catch does.
                     HeadRenderer.loadingStatus.remove(playerName);
                  }
               } catch (Exception e) {
                  System.err.println("Failed to load head for " + playerName);
                  e.printStackTrace();
                  HeadRenderer.loadingStatus.remove(playerName);
               }

            }
         });
         // Daemon, so a stalled download does not keep the JVM alive at exit.
         loader.setDaemon(true);
         loader.start();
         return -1;
      }
   }

   private static BufferedImage downloadHead(String name) throws IOException {
      // encoded so the name cannot alter the URL or escape the cache directory
      String safeName = URLEncoder.encode(String.valueOf(name), "UTF-8");
      // The encoded name doubles as the cache key, e.g. "a b" is stored as a+b.png.
      File cacheFile = new File(CACHE_DIR, safeName + ".png");
      if(cacheFile.exists()) {
         System.out.println("Loading from cache: " + name);
         return ImageIO.read(cacheFile);
      } else {
         System.out.println("Downloading: " + name);
         // The base URL can be replaced through the skins.url system property.
         URL url = new URL(System.getProperty("skins.url", "https://skins.example/avatars/") + safeName + ".png");
         HttpURLConnection conn = (HttpURLConnection)url.openConnection();
         conn.setRequestProperty("User-Agent", "Minecraft/1.5.2");
         conn.setConnectTimeout(5000);
         conn.setReadTimeout(5000);
         // Any non-200 response yields null, so nothing is cached and the name is retried on a
         // later request.
         if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            return null;
         } else {
            BufferedImage img = ImageIO.read(conn.getInputStream());
            conn.disconnect();
            // ImageIO.read returns null when no reader decodes the stream, and only decoded images
            // are written to disk.
            if(img != null) {
               System.out.println("Downloaded: " + name + " (" + img.getWidth() + "x" + img.getHeight() + ")");
               ImageIO.write(img, "png", cacheFile);
            }

            return img;
         }
      }
   }

   static int uploadToGL(BufferedImage img) {
      int texId = GL11.glGenTextures();
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, texId);
      int width = img.getWidth();
      int height = img.getHeight();
      // An 8x8 image gives 64 ints here and a 256-byte buffer below.
      int[] pixels = new int[width * height];
      img.getRGB(0, 0, width, height, pixels, 0, width);
      ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);

      // converts ARGB to RGBA and flips the rows vertically
      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            // Output row y reads source row height-1-y, e.g. row 7 first for height 8.
            int pixel = pixels[(height - 1 - y) * width + x];
            buffer.put((byte)(pixel >> 16 & 255));
            buffer.put((byte)(pixel >> 8 & 255));
            buffer.put((byte)(pixel & 255));
            // Alpha goes last to match the GL_RGBA layout passed to glTexImage2D.
            buffer.put((byte)(pixel >> 24 & 255));
         }
      }

      // The puts left the position at the end; rewinding lets GL read from the start.
      buffer.rewind();
      GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
      // Nearest filtering keeps enlarged pixel art sharp instead of blurred.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
      return texId;
   }

   /**
    * Must run on the thread owning the GL context; it loops until the queue is empty.
    */
   public static void processGLQueue() {
      Runnable task;
      while((task = (Runnable)glTaskQueue.poll()) != null) {
         task.run();
      }

   }

   public static boolean isReady(String name) {
      return textureCache.containsKey(name);
   }

   /**
    * Calls GL, so it needs the GL thread; loadingStatus is untouched, so loads in flight still
    * finish and add entries back.
    */
   public static void clearCache() {
      System.out.println("Clearing cache...");
      if(CACHE_DIR.exists()) {
         File[] files = CACHE_DIR.listFiles();
         if(files != null) {
            for(File file : files) {
               if(file.isFile()) {
                  file.delete();
               }
            }
         }
      }

      for(Object texId : textureCache.values()) {
         GL11.glDeleteTextures(((Integer)texId).intValue());
      }
      textureCache.clear();
      System.out.println("Cache cleared");
   }

   static {
      // Creates the directory up front so ImageIO.write can save downloaded heads.
      if(!CACHE_DIR.exists()) {
         CACHE_DIR.mkdirs();
      }

      System.out.println("HeadRenderer initialized");
   }
}
