/*
 * Loads the shared logo and banner images from /local.pak once, when the class is initialized, so
 * every instance sees the same two images.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageResources extends TreeNode {
 public boolean checked = false;
 public boolean previousChecked = false;
 public static Image logo = null;
 public static Image banner = null;
 public int frame = 0;
 public Listener onLoad = null;
 public Listener onError = null;

 static {
  final int ids[] = new int[] { 7, 4 };
  final Image images[] = DataReader.loadImages(ids, "/local.pak");
  logo = images[0];
  banner = images[1];
 }

}
