/*
 * Stand-in for the device library libaudio-interface.so, which cannot be had: the JNI side of
 * media/AudioInterface (init, encode, decode) for the JVM, handing the work to Debian's libbcg729
 * (G.729 Annex A with Annex B: 80 samples of 8 kHz PCM <-> 10-byte speech or 2-byte SID frames).
 * The encoder and decoder states are separate, as encode runs on the capture thread and decode on
 * the player thread.
 */
#include <jni.h>
#include <bcg729/encoder.h>
#include <bcg729/decoder.h>

static bcg729EncoderChannelContextStruct *encoder;
static bcg729DecoderChannelContextStruct *decoder;

JNIEXPORT void JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_init(JNIEnv *env, jobject self)
{
	encoder = initBcg729EncoderChannel(1);
	decoder = initBcg729DecoderChannel();
}

JNIEXPORT jint JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_encode(JNIEnv *env, jobject self,
		jshortArray pcm, jbyteArray data, jint offsetInSamples)
{
	jshort in[80];
	uint8_t out[10];
	uint8_t length = 0;

	(*env)->GetShortArrayRegion(env, pcm, offsetInSamples, 80, in);
	bcg729Encoder(encoder, in, out, &length);
	(*env)->SetByteArrayRegion(env, data, 0, length, (jbyte *) out);
	return length;
}

JNIEXPORT void JNICALL Java_com_elvalio_itelmobiledialer_media_AudioInterface_decode(JNIEnv *env, jobject self,
		jbyteArray data, jint offsetInBytes, jint lengthInBytes, jshortArray pcm, jint offsetInSamples)
{
	uint8_t in[10];
	jshort out[80];

	if (lengthInBytes > 10)
		lengthInBytes = 10;
	(*env)->GetByteArrayRegion(env, data, offsetInBytes, lengthInBytes, (jbyte *) in);
	bcg729Decoder(decoder, in, lengthInBytes, 0, lengthInBytes == 2, 0, out);
	(*env)->SetShortArrayRegion(env, pcm, offsetInSamples, 80, out);
}
