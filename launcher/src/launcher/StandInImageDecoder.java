// Host's part, not the app's: Robolectric's image decoder lacks the file-descriptor entry that
// SDK 31 and later use (ImageView.setImageURI with a file), so showing a downloaded image would
// fail under it. This hands that entry to the decoder's stream entry.
package launcher;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(ImageDecoder.class)
public class StandInImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[8192], preferAnimation, src);
    }
}
