/*
 * Stand-in for libffmpeg-decoder.so, the FFmpeg (libavcodec) video decoder behind
 * video/player/FfmpegVideoPlayer. There is no FFmpeg here: a decoder takes the frames given to it
 * and gives, for each non-empty one, a plain mid-grey picture of the size it was opened with, so
 * the software-decoding fallback runs and draws.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
	int codec;
	int width;
	int height;
} decoder;

JNIEXPORT jlong JNICALL
Java_com_elvalio_itelmobiledialer_video_player_FfmpegVideoPlayer_openDecoder(JNIEnv *env, jclass cls,
		jint codec, jint width, jint height)
{
	decoder *d;
	if ((codec != 264 && codec != 263) || width <= 0 || height <= 0)
		return 0;
	d = malloc(sizeof(decoder));
	if (d == NULL)
		return 0;
	d->codec = codec;
	d->width = width;
	d->height = height;
	return (jlong) (intptr_t) d;
}

JNIEXPORT jboolean JNICALL
Java_com_elvalio_itelmobiledialer_video_player_FfmpegVideoPlayer_decodeFrame(JNIEnv *env, jclass cls,
		jlong handle, jbyteArray frame, jint length, jintArray argb)
{
	decoder *d = (decoder *) (intptr_t) handle;
	jint n = d->width * d->height;
	jint *pixels;
	jint i;
	if (length <= 0 || (*env)->GetArrayLength(env, argb) < n)
		return JNI_FALSE;
	pixels = (*env)->GetIntArrayElements(env, argb, NULL);
	for (i = 0; i < n; i++)
		pixels[i] = (jint) 0xFF808080;
	(*env)->ReleaseIntArrayElements(env, argb, pixels, 0);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_elvalio_itelmobiledialer_video_player_FfmpegVideoPlayer_closeDecoder(JNIEnv *env, jclass cls,
		jlong handle)
{
	free((decoder *) (intptr_t) handle);
}
