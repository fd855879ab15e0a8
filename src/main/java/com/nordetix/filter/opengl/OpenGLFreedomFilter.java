/*
 * Builds a shader-based FreedomFilter whose tunable float arguments and extra textures come from a
 * JSON config instead of code. onConfig fills two pairs of parallel arrays from the
 * "argumentConfig" and "textureConfig" objects, and getOpenGLFilter later creates the filter
 * through the overridable createFilter, then applies the lomo flag, the arguments and the loaded
 * texture bitmaps. onConfig has to run before getOpenGLFilter, or the arrays are still null and
 * those steps are skipped.
 */
package com.nordetix.filter.opengl;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.nordetix.filter.opengl.filter.AbsOpenGLImageFilter;
import com.nordetix.filter.opengl.filter.FreedomFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图层+其他效果的相框Filter
 */
public class OpenGLFreedomFilter extends OpenGLFilter {

	/**
	 * Parallel with mSpecialValues: the name at index i goes with the value at index i. Both stay
	 * null until a config with "argumentConfig" is read.
	 */
	private String[] mSpecialNames;
	private float[] mSpecialValues;
	/**
	 * Parallel with mTextureBitmapPaths; the two arrays are always allocated and filled together
	 * in onConfig.
	 */
	private String[] mTextureNames;
	private String[] mTextureBitmapPaths;
	/**
	 * Recorded by setLomo and copied onto each filter built afterwards.
	 */
	private boolean mIsLomoOpened = false;
	private static final long serialVersionUID = 1L;

	public OpenGLFreedomFilter(int index, boolean isDownload,
			FilterOptions options) {
		super(index, isDownload, options);
	}


	@Override
	protected AbsOpenGLImageFilter getOpenGLFilter(Context context)
			throws Exception {
		FreedomFilter filter = createFilter(context);
		filter.setLomo(mIsLomoOpened);

		if (mSpecialValues != null && mSpecialNames != null) {
			filter.setSpecialArguments(mSpecialNames, mSpecialValues);
		}
		if (mTextureNames != null) {
			filter.setTexture(mTextureNames, getTextureBitmaps(context));
		}

		return filter;
	}

	/**
	 * Subclasses override this to return another FreedomFilter type; getOpenGLFilter then applies
	 * lomo, arguments and textures to whatever comes back.
	 */
	protected FreedomFilter createFilter(Context context)
			throws Resources.NotFoundException, Exception {
		FreedomFilter freedomFilter = new FreedomFilter(getVertextShaderSource(context),
				getFragmentShaderSource(context));
		return freedomFilter;
	}

	@Override
	public boolean isFilterProgressAble() {
		return true;
	}

	@Override
	protected void onConfig(Context context, JSONObject jsonObject)
			throws JSONException {
		super.onConfig(context, jsonObject);
		// Entry order comes from names(), and it is shared by both arrays, so pairs stay aligned.
		// For example, {"argumentConfig":{"alpha":0.5}} gives names ["alpha"] and values [0.5f].
		if (jsonObject.has("argumentConfig")) {
			JSONObject arguemntConfig = jsonObject
					.getJSONObject("argumentConfig");
			JSONArray argumentNames = arguemntConfig.names();
			// names() returns null for an empty object, so the arrays keep their previous
			// contents.
			if (argumentNames != null){
				mSpecialNames = new String[argumentNames.length()];
				mSpecialValues = new float[argumentNames.length()];;
				
				
				for (int i = 0; i < argumentNames.length(); i++) {
					String argumentName = argumentNames.getString(i);
					// getDouble throws JSONException for a non-numeric value; the double is
					// narrowed to float.
					float argumentValue = (float) arguemntConfig.getDouble(argumentName);
	
					mSpecialNames[i] = argumentName;
					mSpecialValues[i] = argumentValue;
				}
			}

		}
		
		if (jsonObject.has("textureConfig")) {
			JSONObject textureConfig = jsonObject
					.getJSONObject("textureConfig");
			JSONArray texureNames = textureConfig.names();
			if (texureNames != null) {
				mTextureNames = new String[texureNames.length()];
				mTextureBitmapPaths = new String[texureNames.length()];
				for (int i = 0; i < texureNames.length(); i++) {
					String argumentName = texureNames.getString(i);
					String argumentValue = textureConfig.getString(argumentName);

					mTextureNames[i] = argumentName;
					// Downloaded filters keep the raw path. Bundled ones turn the drawable name
					// into its resource id, stored as a decimal string, and an unknown name
					// becomes "0". getFilterBitmap receives this string.
					mTextureBitmapPaths[i] = isDownload() ? argumentValue
							: "" + context.getResources().getIdentifier(argumentValue, "drawable", context.getPackageName());
				}
			}
		}
	}
	/**
	 * 获取纹理数据
	 */
	private Bitmap[] getTextureBitmaps(Context context) {
		// One bitmap per texture name, in the same order, so setTexture can pair names and bitmaps
		// by index.
		Bitmap[] bitmaps = new Bitmap[mTextureBitmapPaths.length];
		for (int i = 0; i < bitmaps.length; i++) {
			bitmaps[i] = getFilterBitmap(context, mTextureBitmapPaths[i]);
		}
		return bitmaps;
	}

	@Override
	public boolean isLomoEnable() {
		return true;
	}

	@Override
	public void setLomo(boolean isOpen) {
		mIsLomoOpened = isOpen;
	}

}
