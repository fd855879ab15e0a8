/*
 * A curves filter built from ACV curve data that is read fully into memory at construction. The
 * source stream can then be released, and each getOpenGLFilter call parses a fresh
 * ByteArrayInputStream into a new ACVFilter. Two instances are equal when their names are equal,
 * whatever their curve bytes.
 */
package com.nordetix.filter.opengl;

import android.content.Context;

import com.nordetix.filter.opengl.filter.ACVFilter;
import com.nordetix.filter.opengl.filter.RenderFilterInf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

public class OpenglACVFilter extends OpenGLFilter{
	private String mName;

	/**
	 * The full curve data is kept here; getOpenGLFilter always reads from a new stream over this
	 * array.
	 */
	private byte[] acvData;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The caller owns the stream: it is read to the end but not closed here.
	 */
	public OpenglACVFilter(String name, InputStream is) throws IOException {
		super(-101, false);
		mName = name;
		cacheAcvData(is);
	}
	
	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1.
	 */
	private void cacheAcvData(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = 0;
		byte[] buffer = new byte[1024];
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		bos.flush();
		bos.close();
		acvData = bos.toByteArray();
	}

	/**
	 * The name is the bare file name, so same-named files in different directories count as equal.
	 * The stream is closed in finally, even if reading fails.
	 */
	public OpenglACVFilter(String acvPath) throws IOException {
		super(-101, false);
		File acvFile = new File(acvPath);
		mName = acvFile.getName();
		InputStream acvStream = new FileInputStream(acvFile);
		try {
			cacheAcvData(acvStream);
		} finally {
			acvStream.close();
		}
	}
	
	public String getName() {
		return mName;
	}
	@Override
	public RenderFilterInf getOpenGLFilter(Context context)
			throws Exception {
		ACVFilter acvFilter = new ACVFilter();
		// A new stream each time, because parsing consumes it.
		acvFilter.setFromCurveFileInputStream(new ByteArrayInputStream(acvData));
		return acvFilter;
	}
	@Override
	public boolean isFilterProgressAble() {
		return true;
	}
	@Override
	public boolean isLomoEnable() {
		return false;
	}
	@Override
	public void setLomo(boolean isOpen) {
	}
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// Only names are compared; acvData plays no part in equality.
		if (o != null && o instanceof OpenglACVFilter) {
			result = ((OpenglACVFilter) o).getName().equals(mName);
		}
		return result;
	}
	@Override
	public int hashCode() {
		// Hashes the same field as equals, and gives 0 for a null name.
		return Objects.hashCode(mName);
	}
}
