/*
 * Robolectric host gap: the framework's APK signature check digests the archive through this data
 * source, whose real method reaches java.nio.DirectByteBuffer and fails in the sandbox. This shadow
 * reads the same bytes through a FileChannel and hands them to the digester.
 */
package host;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowApkDataSource {
  @RealObject private Object real;

  @Implementation
  protected void feedIntoDataDigester(
      @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
      throws IOException {
    // The stream is not closed: the descriptor belongs to the framework's parser.
    FileChannel file = new FileInputStream(
        ReflectionHelpers.<FileDescriptor>getField(real, "mFd")).getChannel();
    long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
    ByteBuffer bytes = ByteBuffer.allocate(size);
    while (bytes.hasRemaining()) {
      if (file.read(bytes, start + bytes.position()) < 0) throw new IOException("Short APK");
    }
    bytes.flip();
    ReflectionHelpers.callInstanceMethod(digester, "consume",
        ClassParameter.from(ByteBuffer.class, bytes));
  }
}
