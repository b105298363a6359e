/*
 * Tests HeadRenderer against a local HTTP server that serves PNGs from the images map and counts
 * hits per name in requests. A hidden GLFW window supplies the GL context that texture uploads
 * need. The helpers mimic a game loop: frame asks for names, runs processGLQueue and sleeps; load
 * repeats frames until names are ready; failOnce waits out a single failing load. The tests check
 * one download per name, the disk cache under cache/heads, retrying after failure, and clearCache.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

import com.sun.net.httpserver.HttpServer;

public class HeadRendererTest {
   /**
    * The test thread and the server's handler thread both use these maps, so they are concurrent.
    * A name missing from images gets a 404.
    */
   static final Map<String, BufferedImage> images = new ConcurrentHashMap<String, BufferedImage>();
   static final Map<String, Integer> requests = new ConcurrentHashMap<String, Integer>();
   static String skinsUrl;

   @BeforeClass
   public static void setUp() throws Exception {
      // Removes heads cached by earlier runs, because the tests count requests and a cached file
      // lets a load skip the download.
      HeadRenderer.clearCache();
      assertTrue(GLFW.glfwInit());
      GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
      // The invisible 16x16 window exists only to make a GL context current on this thread for
      // uploads and glGetTexImage.
      GLFW.glfwMakeContextCurrent(GLFW.glfwCreateWindow(16, 16, "test", 0, 0));
      GL.createCapabilities();

      // Port 0 lets the system pick a free port, which is read back below to build skins.url.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/avatars/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         // Strips the prefix and the .png suffix, so "/avatars/a/b.png" gives the name "a/b".
         String name = path.substring("/avatars/".length(), path.length() - ".png".length());
         requests.merge(name, 1, Integer::sum);
         BufferedImage img = images.get(name);
         if(img == null) {
            exchange.sendResponseHeaders(404, -1);
         } else {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
         }
         exchange.close();
      });
      server.start();
      skinsUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatars/";
      System.setProperty("skins.url", skinsUrl);
   }

   static BufferedImage image(int topLeft) {
      // Only the top-left pixel is set; the other three stay zero, which is transparent black.
      BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
      img.setRGB(0, 0, topLeft);
      return img;
   }

   /** One game frame; a name asked for must be ready or still loading, or it gets a second loader. */
   static void frame(String... names) throws InterruptedException {
      for(String name : names) {
         HeadRenderer.getHeadTexture(name);
      }
      HeadRenderer.processGLQueue();
      // Gives background loads time to progress between frames.
      Thread.sleep(5);
      for(String name : names) {
         assertTrue(name, HeadRenderer.isReady(name) || HeadRenderer.loadingStatus.containsKey(name));
      }
   }

   /** Runs frames until every name is ready, 10 seconds at most. */
   static void load(String... names) throws InterruptedException {
      for(String name : names) {
         // At 2000 frames of at least 5 ms each, the wait is bounded near 10 seconds.
         for(int i = 0; i < 2000 && !HeadRenderer.isReady(name); i++) {
            frame(names);
         }
         assertTrue(name, HeadRenderer.isReady(name));
      }
   }

   /** Starts one loader for the name, waits for it to end and checks the name is not ready. */
   static void failOnce(String name) throws InterruptedException {
      // -1 means there is no texture yet; this call starts the load.
      assertEquals(-1, HeadRenderer.getHeadTexture(name));
      for(int i = 0; i < 1000 && HeadRenderer.loadingStatus.containsKey(name); i++) {
         Thread.sleep(10);
      }
      // Runs queued GL work so the assertion sees whatever the finished loader left behind.
      HeadRenderer.processGLQueue();
      assertFalse(HeadRenderer.isReady(name));
   }

   @Test
   public void downloadsUploadsAndKeepsOneTexture() throws Exception {
      images.put("Alice", image(0x80FF2010));
      images.put("a/b", image(0xFF0000FF));
      load("Alice", "a/b");
      int id = HeadRenderer.getHeadTexture("Alice");
      for(int i = 0; i < 50; i++) {
         frame("Alice", "a/b");
         assertEquals(id, HeadRenderer.getHeadTexture("Alice"));
      }
      // Fifty further frames trigger no new download.
      assertEquals(Integer.valueOf(1), requests.get("Alice"));
      assertEquals(Integer.valueOf(1), requests.get("a/b"));
      // The slash in the name is percent-encoded in the cache file name.
      assertTrue(new File("cache/heads/a%2Fb.png").isFile());

      ByteBuffer pixels = ByteBuffer.allocateDirect(16);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
      GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
      // ByteBuffer reads big-endian, so this expects the RGBA bytes FF 20 10 80 at offset 8, the
      // first pixel of the second texture row. The source's top-left ARGB 0x80FF2010 lands there
      // with its channels reordered.
      assertEquals(0xFF201080, pixels.getInt(8));
   }

   @Test
   public void loadsFromDiskCacheWithoutRequest() throws Exception {
      ImageIO.write(image(0xFF123456), "png", new File("cache/heads/Carol.png"));
      load("Carol");
      assertNull(requests.get("Carol"));
   }

   @Test
   public void failedLoadLeavesNameUnreadyAndIsRetried() throws Exception {
      failOnce("Dave");
      // Dave has no image yet, so his only request got a 404.
      assertEquals(Integer.valueOf(1), requests.get("Dave"));

      // Binding and then closing a socket leaves a local port with no listener, so Erin's
      // connection fails before any request reaches the server.
      ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
      closed.close();
      System.setProperty("skins.url", "http://127.0.0.1:" + closed.getLocalPort() + "/avatars/");
      images.put("Erin", image(0xFF654321));
      try {
         failOnce("Erin");
      } finally {
         System.setProperty("skins.url", skinsUrl);
      }
      assertNull(requests.get("Erin"));

      images.put("Dave", image(0xFF654321));
      // Both names load on the next attempt, which shows earlier failures do not block retries.
      load("Dave", "Erin");
   }

   @Test
   public void clearCacheForgetsFilesAndTextures() throws Exception {
      images.put("Frank", image(0xFFABCDEF));
      load("Frank");
      File cached = new File("cache/heads/Frank.png");
      assertTrue(cached.isFile());
      HeadRenderer.clearCache();
      assertFalse(cached.exists());
      assertFalse(HeadRenderer.isReady("Frank"));
      load("Frank");
      // The second request shows that clearCache dropped both the file and the texture.
      assertEquals(Integer.valueOf(2), requests.get("Frank"));
   }
}
