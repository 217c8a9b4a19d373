package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

final class Shot {
    static void save(Game g, String name) {
        try {
            int[] rgb = new int[240 * 320];
            g.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
            BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
            img.setRGB(0, 0, 240, 320, rgb, 0, 240);
            ImageIO.write(img, "png", new File("/tmp/" + name + ".png"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
