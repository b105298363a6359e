// Stand-in for the game that loads the mod, not part of the Maven build: a window 64 pixels high
// and 64 wide per name; each frame it asks HeadRenderer for every head, draws those that are
// uploaded and runs processGLQueue on its GL thread. A key press calls clearCache.
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL11.*;

import org.lwjgl.opengl.GL;

import unnamed.HeadRenderer;

public class HeadHost {
   public static void main(String[] names) {
      if(!glfwInit()) {
         throw new IllegalStateException("GLFW failed to start");
      }
      int width = 64 * names.length;
      long window = glfwCreateWindow(width, 64, "HeadHost", 0, 0);
      glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
         if(action == GLFW_PRESS) {
            HeadRenderer.clearCache();
         }
      });
      glfwMakeContextCurrent(window);
      GL.createCapabilities();
      glMatrixMode(GL_PROJECTION);
      glOrtho(0, width, 0, 64, -1, 1);
      glEnable(GL_TEXTURE_2D);
      while(!glfwWindowShouldClose(window)) {
         glClear(GL_COLOR_BUFFER_BIT);
         for(int i = 0; i < names.length; i++) {
            int texId = HeadRenderer.getHeadTexture(names[i]);
            if(texId != -1) {
               glBindTexture(GL_TEXTURE_2D, texId);
               glBegin(GL_QUADS);
               glTexCoord2f(0, 0);
               glVertex2f(64 * i, 0);
               glTexCoord2f(1, 0);
               glVertex2f(64 * i + 64, 0);
               glTexCoord2f(1, 1);
               glVertex2f(64 * i + 64, 64);
               glTexCoord2f(0, 1);
               glVertex2f(64 * i, 64);
               glEnd();
            }
         }
         HeadRenderer.processGLQueue();
         glfwSwapBuffers(window);
         glfwPollEvents();
      }
      glfwTerminate();
   }
}
