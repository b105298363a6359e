/*
 * Runnable that uploads its image through HeadRenderer.uploadToGL on the calling thread and
 * records the resulting texture id under its name in loadingStatus.
 */
package unnamed;

import java.awt.image.BufferedImage;

final class HeadUploadTask implements Runnable {
   final BufferedImage img;
   final String name;

   HeadUploadTask(BufferedImage image, String s) {
      this.img = image;
      this.name = s;
   }

   public void run() {
      int texId = HeadRenderer.uploadToGL(this.img);
      HeadRenderer.loadingStatus.put(this.name, Integer.valueOf(texId));
      System.out.println("Uploaded: " + this.name + " (texId: " + texId + ")");
   }
}
