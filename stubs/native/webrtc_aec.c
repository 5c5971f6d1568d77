/*
 * Stand-in for the device library libwebrtc_aec.so, which cannot be had: the JNI side of
 * media/WebRTCEchoCanceller for the JVM, handing the work to Debian's libspeexdsp echo canceller.
 * Buffers are counted in 10 ms frames (80 samples at 8 kHz), as the callers pass them. Played
 * frames wait in a FIFO that starts with delay ms of silence, so each microphone frame is matched
 * with what was played delay ms before it. maxVolume has no use here. Calls come from the player,
 * the capture loop and the main thread, so each one holds the lock.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <speex/speex_echo.h>

#define FRAME 80
#define FIFO_FRAMES 64

static SpeexEchoState *echo;
static short fifo[FIFO_FRAMES][FRAME];
static int head, count, delayFrames;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void clear_fifo(void)
{
	memset(fifo, 0, sizeof fifo);
	head = 0;
	count = delayFrames;
}

/* Cancels the echo in one microphone frame, in place, against the oldest played frame. */
static void cancel_frame(short *rec)
{
	short out[FRAME];

	if (count == 0) {
		memset(fifo[head], 0, sizeof fifo[head]);
		count = 1;
	}
	speex_echo_cancellation(echo, rec, fifo[head], out);
	head = (head + 1) % FIFO_FRAMES;
	count--;
	memcpy(rec, out, sizeof out);
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_initializeAECPJ(JNIEnv *env, jobject self,
		jint sampFreq, jint delay, jint maxVolume)
{
	pthread_mutex_lock(&lock);
	echo = speex_echo_state_init(FRAME, FRAME * 10);
	speex_echo_ctl(echo, SPEEX_ECHO_SET_SAMPLING_RATE, &sampFreq);
	delayFrames = delay / 10 < FIFO_FRAMES ? delay / 10 : FIFO_FRAMES - 1;
	clear_fifo();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_feedPlayerDataPJ(JNIEnv *env, jobject self,
		jshortArray buffer, jint frames)
{
	jshort *play = (*env)->GetShortArrayElements(env, buffer, NULL);
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < frames; i++) {
		if (count == FIFO_FRAMES) {
			head = (head + 1) % FIFO_FRAMES;
			count--;
		}
		memcpy(fifo[(head + count) % FIFO_FRAMES], play + i * FRAME, sizeof fifo[0]);
		count++;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, buffer, play, JNI_ABORT);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_WebRTCEchoCanceller_cancelEchoDataPJ(JNIEnv *env, jobject self,
		jshortArray buffer, jint frames)
{
	jshort *rec = (*env)->GetShortArrayElements(env, buffer, NULL);
	int i;

	pthread_mutex_lock(&lock);
	for (i = 0; i < frames; i++)
		cancel_frame(rec + i * FRAME);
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
	short out[FRAME];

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
	clear_fifo();
	pthread_mutex_unlock(&lock);
	return 0;
}
