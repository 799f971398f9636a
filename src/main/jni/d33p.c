/*
 * The native library "d33p": the pixel work of com.cydenex.d33p.Algo.
 * Pixels are Android colour ints, 0xAARRGGBB; depths are floats from 0 (far) to 1 (near).
 */
#include <jni.h>
#include <stdlib.h>

#define OPAQUE_BLACK ((jint) 0xFF000000)
#define RED(c) (((c) >> 16) & 0xFF)
#define GREEN(c) (((c) >> 8) & 0xFF)
#define BLUE(c) ((c) & 0xFF)

static int luma(jint c) {
	return (299 * RED(c) + 587 * GREEN(c) + 114 * BLUE(c)) / 1000;
}

/* The picture in the middle of a black canvas; a picture larger than the canvas is cropped. */
JNIEXPORT void JNICALL Java_com_cydenex_d33p_Algo_preProcess(JNIEnv *env, jclass cls, jintArray image,
		jint rows, jint cols, jintArray canvas, jint width, jint height) {
	jint *src = (*env)->GetIntArrayElements(env, image, NULL);
	jint *dst = (*env)->GetIntArrayElements(env, canvas, NULL);
	int ox = (width - cols) / 2, oy = (height - rows) / 2;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int sx = x - ox, sy = y - oy;
			dst[y * width + x] = (sx >= 0 && sx < cols && sy >= 0 && sy < rows)
					? (src[sy * cols + sx] | OPAQUE_BLACK) : OPAQUE_BLACK;
		}
	}
	(*env)->ReleaseIntArrayElements(env, image, src, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, canvas, dst, 0);
}

/*
 * Depth from the picture itself: lower in the frame is nearer (the ground comes towards the
 * viewer), and detailed parts are nearer than plain ones (sharp foreground, flat sky).
 */
JNIEXPORT void JNICALL Java_com_cydenex_d33p_Algo_analyse(JNIEnv *env, jclass cls, jintArray canvas,
		jint width, jint height, jfloatArray depthArray) {
	jint *pix = (*env)->GetIntArrayElements(env, canvas, NULL);
	jfloat *depth = (*env)->GetFloatArrayElements(env, depthArray, NULL);
	float maxDetail = 0;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int l = x > 0 ? x - 1 : x, r = x < width - 1 ? x + 1 : x;
			int u = y > 0 ? y - 1 : y, d = y < height - 1 ? y + 1 : y;
			float detail = abs(luma(pix[y * width + r]) - luma(pix[y * width + l]))
					+ abs(luma(pix[d * width + x]) - luma(pix[u * width + x]));
			depth[y * width + x] = detail;
			if (detail > maxDetail) maxDetail = detail;
		}
	}
	for (int y = 0; y < height; y++) {
		float position = height > 1 ? (float) y / (height - 1) : 0;
		for (int x = 0; x < width; x++) {
			float detail = maxDetail > 0 ? depth[y * width + x] / maxDetail : 0;
			depth[y * width + x] = 0.7f * position + 0.3f * detail;
		}
	}
	(*env)->ReleaseIntArrayElements(env, canvas, pix, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, depthArray, depth, 0);
}

/* One box blur of n values step apart, radius r, edges clamped. */
static void blurLine(float *v, float *tmp, int n, int step, int r) {
	float sum = 0;
	for (int i = -r; i <= r; i++) sum += v[(i < 0 ? 0 : i >= n ? n - 1 : i) * step];
	for (int i = 0; i < n; i++) {
		tmp[i] = sum / (2 * r + 1);
		int out = i - r < 0 ? 0 : i - r, in = i + r + 1 >= n ? n - 1 : i + r + 1;
		sum += v[in * step] - v[out * step];
	}
	for (int i = 0; i < n; i++) v[i * step] = tmp[i];
}

/* Two rounds of box blur across and down, with a radius of 1/40 of the longer side. */
JNIEXPORT void JNICALL Java_com_cydenex_d33p_Algo_smooth(JNIEnv *env, jclass cls, jfloatArray depthArray,
		jint width, jint height) {
	jfloat *depth = (*env)->GetFloatArrayElements(env, depthArray, NULL);
	int r = (width > height ? width : height) / 40;
	float *tmp = malloc(sizeof(float) * (width > height ? width : height));
	if (r < 1) r = 1;
	for (int round = 0; round < 2; round++) {
		for (int y = 0; y < height; y++) blurLine(depth + y * width, tmp, width, 1, r);
		for (int x = 0; x < width; x++) blurLine(depth + x, tmp, height, width, r);
	}
	free(tmp);
	(*env)->ReleaseFloatArrayElements(env, depthArray, depth, 0);
}

/* Fills each run of unset pixels with the farther of its two neighbours (the background). */
static void fillHoles(jint *row, float *z, int width) {
	for (int x = 0; x < width; x++) {
		if (z[x] >= 0) continue;
		int end = x;
		while (end < width && z[end] < 0) end++;
		jint fill = OPAQUE_BLACK;
		if (x > 0 && (end == width || z[x - 1] <= z[end])) fill = row[x - 1];
		else if (end < width) fill = row[end];
		for (int i = x; i < end; i++) row[i] = fill;
		x = end;
	}
}

/*
 * The left and right views: each pixel moves sideways by half its disparity (depth times
 * maxDisparity), right in the left view and left in the right view, nearer pixels covering
 * farther ones.
 */
JNIEXPORT void JNICALL Java_com_cydenex_d33p_Algo_render(JNIEnv *env, jclass cls, jintArray canvas,
		jfloatArray depthArray, jint width, jint height, jint maxDisparity, jintArray leftArray,
		jintArray rightArray) {
	jint *pix = (*env)->GetIntArrayElements(env, canvas, NULL);
	jfloat *depth = (*env)->GetFloatArrayElements(env, depthArray, NULL);
	jint *left = (*env)->GetIntArrayElements(env, leftArray, NULL);
	jint *right = (*env)->GetIntArrayElements(env, rightArray, NULL);
	float *zl = malloc(sizeof(float) * width), *zr = malloc(sizeof(float) * width);
	for (int y = 0; y < height; y++) {
		int o = y * width;
		for (int x = 0; x < width; x++) zl[x] = zr[x] = -1;
		for (int x = 0; x < width; x++) {
			float z = depth[o + x];
			int shift = (int) (z * maxDisparity / 2 + 0.5f);
			if (x + shift < width && z > zl[x + shift]) {
				left[o + x + shift] = pix[o + x];
				zl[x + shift] = z;
			}
			if (x - shift >= 0 && z > zr[x - shift]) {
				right[o + x - shift] = pix[o + x];
				zr[x - shift] = z;
			}
		}
		fillHoles(left + o, zl, width);
		fillHoles(right + o, zr, width);
	}
	free(zl);
	free(zr);
	(*env)->ReleaseIntArrayElements(env, canvas, pix, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, depthArray, depth, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, leftArray, left, 0);
	(*env)->ReleaseIntArrayElements(env, rightArray, right, 0);
}

/* The left view's leftChannels over the right view's other channels, the right view offset pixels to the right. */
JNIEXPORT void JNICALL Java_com_cydenex_d33p_Algo_anaglyph(JNIEnv *env, jclass cls, jintArray leftArray,
		jintArray rightArray, jint width, jint height, jint offset, jint leftChannels, jintArray outArray) {
	jint *left = (*env)->GetIntArrayElements(env, leftArray, NULL);
	jint *right = (*env)->GetIntArrayElements(env, rightArray, NULL);
	jint *out = (*env)->GetIntArrayElements(env, outArray, NULL);
	jint rightChannels = ~leftChannels & 0xFFFFFF;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int rx = x - offset;
			jint r = rx >= 0 && rx < width ? right[y * width + rx] : OPAQUE_BLACK;
			out[y * width + x] = OPAQUE_BLACK | (left[y * width + x] & leftChannels) | (r & rightChannels);
		}
	}
	(*env)->ReleaseIntArrayElements(env, leftArray, left, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, rightArray, right, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, outArray, out, 0);
}
