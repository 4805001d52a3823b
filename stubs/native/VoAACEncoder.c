/*
 * Stand-in for the native AAC encoder library (libVoAACEncoder.so, not served) behind the app's
 * class com.cyveren.ss_android.utils.VoAACEncoder. It hands the work on to Debian's libvo-aacenc
 * (AAC-LC, optionally with ADTS headers).
 *
 * Java side:
 *   int    Init(int nSampleRate, int nChannels, short nBitRate, short is_adts)
 *   byte[] Enc(byte[] pPCMBuffer)
 *   int    Uninit()
 *
 * There is one encoder per process (the app records one voice message at a time); Init, Enc and
 * Uninit are meant to be called from one thread.
 */
#include <jni.h>
#include <stdlib.h>
#include <vo-aacenc/voAAC.h>
#include <vo-aacenc/cmnMemory.h>

#define FN(name) Java_com_cyveren_ss_1android_utils_VoAACEncoder_##name

/* room that GetOutputData needs for one frame: 6144 bits per channel, plus the ADTS header */
#define FRAME_ROOM 2048

static VO_AUDIO_CODECAPI api;
static VO_HANDLE handle;
static VO_MEM_OPERATOR memop = {
	cmnMemAlloc, cmnMemFree, cmnMemSet, cmnMemCopy, cmnMemCheck, cmnMemCompare, cmnMemMove
};
static VO_CODEC_INIT_USERDATA userdata = { VO_IMF_USERMEMOPERATOR, &memop, 0, 0 };

static void close_encoder(void)
{
	if (handle) {
		api.Uninit(handle);
		handle = NULL;
	}
}

/*
 * The app calls Init(16000, 32000, (short)1, (short)1): despite the parameter names the second
 * argument is the bit rate and the third the channel count.
 * Returns 0 on success, a negative number on error.
 */
JNIEXPORT jint JNICALL FN(Init)(JNIEnv *env, jobject thiz, jint sampleRate, jint bitRate,
		jshort channels, jshort adts)
{
	AACENC_PARAM param;

	close_encoder();
	if (channels < 1 || channels > 2 || sampleRate <= 0)
		return -1;

	param.sampleRate = sampleRate;
	param.bitRate = bitRate;
	param.nChannels = (short) channels;
	param.adtsUsed = (short) (adts ? 1 : 0);

	voGetAACEncAPI(&api);
	if (api.Init(&handle, VO_AUDIO_CodingAAC, &userdata) != VO_ERR_NONE) {
		handle = NULL;
		return -2;
	}
	if (api.SetParam(handle, VO_PID_AAC_ENCPARAM, &param) != VO_ERR_NONE) {
		close_encoder();
		return -3;
	}
	return 0;
}

/*
 * pPCMBuffer: 16-bit little-endian PCM, 1024 samples per channel per AAC frame (2048 bytes for
 * mono). Returns the frames that are complete (each with a 7-byte ADTS header when is_adts), an
 * empty array while the encoder still buffers input, or null on error or before Init.
 */
JNIEXPORT jbyteArray JNICALL FN(Enc)(JNIEnv *env, jobject thiz, jbyteArray pcm)
{
	VO_CODECBUFFER input, output;
	VO_AUDIO_OUTPUTINFO info;
	jbyteArray result = NULL;
	unsigned char *out;
	jbyte *in;
	jsize len, cap, total = 0;
	int failed = 0;

	if (!handle || !pcm)
		return NULL;
	len = (*env)->GetArrayLength(env, pcm);
	cap = len + 2 * FRAME_ROOM;
	out = malloc(cap);
	if (!out)
		return NULL;
	in = (*env)->GetByteArrayElements(env, pcm, NULL);
	if (!in) {
		free(out);
		return NULL;
	}

	input.Buffer = (VO_PBYTE) in;
	input.Length = (VO_U32) len;
	input.Time = 0;
	if (api.SetInputData(handle, &input) != VO_ERR_NONE)
		failed = 1;
	/* take frames until the encoder asks for more input; it keeps a partial frame itself */
	while (!failed) {
		VO_U32 rc;

		if (cap - total < FRAME_ROOM) {
			unsigned char *bigger = realloc(out, cap * 2);

			if (!bigger) {
				failed = 1;
				break;
			}
			out = bigger;
			cap *= 2;
		}
		output.Buffer = out + total;
		output.Length = (VO_U32) (cap - total);
		output.Time = 0;
		rc = api.GetOutputData(handle, &output, &info);
		if (rc == VO_ERR_INPUT_BUFFER_SMALL)
			break;
		if (rc != VO_ERR_NONE)
			failed = 1;
		else
			total += (jsize) output.Length;
	}
	(*env)->ReleaseByteArrayElements(env, pcm, in, JNI_ABORT);

	if (!failed) {
		result = (*env)->NewByteArray(env, total);
		if (result && total > 0)
			(*env)->SetByteArrayRegion(env, result, 0, total, (const jbyte *) out);
	}
	free(out);
	return result;
}

/* Frees the encoder. Returns 0. */
JNIEXPORT jint JNICALL FN(Uninit)(JNIEnv *env, jobject thiz)
{
	close_encoder();
	return 0;
}
