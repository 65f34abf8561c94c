/*
 * Uploads a bitmap into a temporary texture, draws it as two triangles covering (0,0) to
 * (width,height) in the current coordinates, then turns the states it enabled back off and deletes
 * the texture. Each call therefore uploads the bitmap again.
 */
package com.talrivel.android.util;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a bitmap as a texture over a width x height rectangle (OpenGL ES 1.0).
 */
public class GLUtil {

	public static void drawBitmap(GL10 gl, Bitmap bitmap, int width, int height) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// Corners in strip order (0,0),(w,0),(0,h),(w,h): GL_TRIANGLE_STRIP makes triangles 0-1-2
		// and 1-2-3, which together cover the rectangle. The texture coordinates follow the same
		// order, so the bitmap's first row lands along the y=0 edge.
		float[] vertices = { 0, 0, width, 0, 0, height, width, height };
		float[] coords = { 0, 0, 1, 0, 0, 1, 1, 1 };
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, floatBuffer(vertices));
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, floatBuffer(coords));
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDeleteTextures(1, textures, 0);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Client arrays must sit in direct memory in native byte order, at 4 bytes a float;
		// position(0) rewinds after put so GL reads from the first value.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
