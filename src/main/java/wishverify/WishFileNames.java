package wishverify;

import java.io.File;

public class WishFileNames {

    /**
     * The file of one item of one wish in dir.
     */
    public static String buildPath(String dir, int wishIndex, int itemIndex, String ext) {
        return dir + File.separator + "wish_" + wishIndex + "_" + itemIndex + "." + ext;
    }
}
