/*
 * Stand-in for the device library libwebrtc_aec.so, which cannot be had: the JNI side of
 * media/WebRTCEchoCanceller for the JVM, handing the work to Debian's libspeexdsp echo canceller.
 * Buffers are counted in 10 ms frames (80 samples at 8 kHz), as the callers pass them. The
 * delay sets the filter's tail; maxVolume has no use here. Calls come from the player, the
 * capture loop and the main thread, so each one holds the lock.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex_echo.h>

static SpeexEchoState *echo;
static int frame = 80;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_initializeAECPJ(JNIEnv *env, jobject self,
		jint sampFreq, jint delay, jint maxVolume)
{
	pthread_mutex_lock(&lock);
	frame = sampFreq / 100;
	echo = speex_echo_state_init(frame, sampFreq * delay / 1000);
	speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sampFreq);
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_feedPlayerDataPJ(JNIEnv *env, jobject self,
		jshortArray buffer, jint frames)
{
	jshort *play = (*env)->GetShortArrayElements(env, buffer, NULL);
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < frames; i++)
		speex_echo_playback(echo, play + i * frame);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, buffer, play, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_cancelEchoDataPJ(JNIEnv *env, jobject self,
		jshortArray buffer, jint frames)
{
	jshort *rec = (*env)->GetShortArrayElements(env, buffer, NULL);
	jshort out[frame];
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < frames; i++) {
		speex_echo_capture(echo, rec + i * frame, out);
		memcpy(rec + i * frame, out, sizeof out);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, buffer, rec, 0);
	return 0;
}

/* One frame: src is the microphone frame, cancelled in place; inputFrame is the far end played. */
JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_cancelEchoPJ(JNIEnv *env, jobject self,
		jshortArray src, jshortArray inputFrame, jint sampleRate)
{
	jshort *rec = (*env)->GetShortArrayElements(env, src, NULL);
	jshort *play = (*env)->GetShortArrayElements(env, inputFrame, NULL);
	jshort out[frame];

	pthread_mutex_lock(&lock);
	speex_echo_cancellation(echo, rec, play, out);
	pthread_mutex_unlock(&lock);
	memcpy(rec, out, sizeof out);
	(*env)->ReleaseShortArrayElements(env, inputFrame, play, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, src, rec, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_resetEchoCancellerPJ(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	speex_echo_state_reset(echo);
	pthread_mutex_unlock(&lock);
	return 0;
}
