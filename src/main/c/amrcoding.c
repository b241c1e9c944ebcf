/*
 * Native side of com.garbenor.parse.AmrCoding over the opencore-amrnb encoder. It encodes 8000 Hz
 * mono 16-bit PCM, 160 samples (20 ms) per frame, at 12.2 kbit/s and writes the frames behind the
 * "#!AMR\n" header. One file is open at a time; the Java methods are synchronized.
 */
#include <jni.h>
#include <stdio.h>
#include <opencore-amrnb/interf_enc.h>

#define FRAME_SAMPLES 160
/* The largest frame (12.2 kbit/s) is 31 bytes plus its header byte. */
#define FRAME_BYTES_MAX 32

static const char AMR_HEADER[] = "#!AMR\n";

static void *sEncoder;
static FILE *sFile;

JNIEXPORT void JNICALL Java_com_garbenor_parse_AmrCoding_EncodeExit(JNIEnv *env, jclass clazz)
{
	if (sEncoder != NULL) {
		Encoder_Interface_exit(sEncoder);
		sEncoder = NULL;
	}
	if (sFile != NULL) {
		fclose(sFile);
		sFile = NULL;
	}
}

/*
 * Truncates the file at path and writes the header. A run that never reached EncodeExit is closed
 * first. Throws IOException if the file cannot be opened.
 */
JNIEXPORT void JNICALL Java_com_garbenor_parse_AmrCoding_EncodeInit(JNIEnv *env, jclass clazz, jstring path)
{
	const char *strPath;

	Java_com_garbenor_parse_AmrCoding_EncodeExit(env, clazz);
	strPath = (*env)->GetStringUTFChars(env, path, NULL);
	if (strPath == NULL) {
		return;
	}
	sFile = fopen(strPath, "wb");
	(*env)->ReleaseStringUTFChars(env, path, strPath);
	if (sFile == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), "cannot open the amr file");
		return;
	}
	fwrite(AMR_HEADER, 1, sizeof(AMR_HEADER) - 1, sFile);
	sEncoder = Encoder_Interface_init(0);
}

/*
 * Encodes the first 160 samples of speech into one frame. Does nothing when no file is open.
 */
JNIEXPORT void JNICALL Java_com_garbenor_parse_AmrCoding_EncodeDo(JNIEnv *env, jclass clazz, jshortArray speech)
{
	jshort pcm[FRAME_SAMPLES];
	unsigned char out[FRAME_BYTES_MAX];
	int n;

	if (sEncoder == NULL) {
		return;
	}
	(*env)->GetShortArrayRegion(env, speech, 0, FRAME_SAMPLES, pcm);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	n = Encoder_Interface_Encode(sEncoder, MR122, pcm, out, 0);
	if (n > 0) {
		fwrite(out, 1, n, sFile);
	}
}
