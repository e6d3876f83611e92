package cn.calvitec.pro.huawei;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's ParcelFileDescriptor.detachFd: it hands the caller the open descriptor's number, and
 * no Java object closes it any more (the screens pass it to the transcode service as
 * "file://parcelFd:N", which closes it). Registered for every test in robolectric.properties.
 */
@Implements(ParcelFileDescriptor.class)
public class ParcelFdHost extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        FileDescriptor descriptor = getFileDescriptor();
        int fd = ReflectionHelpers.getField(descriptor, "fd");
        ReflectionHelpers.setField(descriptor, "fd", -1);
        // else the JDK's cleaner closes the number again once the object is collected
        ReflectionHelpers.callInstanceMethod(descriptor, "unregisterCleanup");
        return fd;
    }
}
