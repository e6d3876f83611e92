/*
 * Declares native methods, loaded from the yuv library when the class first initializes, that take
 * one frame's Y plane and chroma planes with their row strides, the source and scaled sizes, and a
 * byte array for the output.
 */
package cn.calvitec.editor.transcode;

import java.nio.ByteBuffer;

public class YuvUtils
{

	static {
		// Runs once on first use of the class; if the library cannot be found,
		// UnsatisfiedLinkError is thrown, the class fails to initialize, and none of the native
		// methods can be called.
		System.loadLibrary("yuv");
	}

	/**
	 * NV12 To ABGR with scale
	 */
	public static native void yuvNV12ToABGRWithScale(
			byte[] rgba,
			ByteBuffer srcY,
			int yStride,
			ByteBuffer srcUV,
			int uvStride,
			int srcWidth,
			int srcHeight,
			int scaleWidth,
			int scaleHeight
	);

	/**
	 * NV21 To ABGR with scale
	 */
	public static native void yuvNV21ToABGRWithScale(
			byte[] rgba,
			ByteBuffer srcY,
			int yStride,
			ByteBuffer srcVU,
			int vuStride,
			int srcWidth,
			int srcHeight,
			int scaleWidth,
			int scaleHeight
	);

	/**
	 * I420 To ABGR with scale
	 */
	public static native void yuvI420ToABGRWithScale(
			byte[] rgba,
			ByteBuffer srcY,
			int yStride,
			ByteBuffer srcU,
			int uStride,
			ByteBuffer srcV,
			int vStride,
			int srcWidth,
			int srcHeight,
			int scaleWidth,
			int scaleHeight
	);

}
