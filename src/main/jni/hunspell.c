/*
 * JNI glue between core/hun/Hunspell.java and Debian's libhunspell.
 * One dictionary is open at a time. A dictionary file (main_<code>.jet) holds the .aff's
 * length in bytes on its first line, then the .aff's bytes, then the .dic's bytes; the two
 * parts are written to temporary files for Hunspell_create and removed afterwards.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <hunspell/hunspell.h>

static Hunhandle *handle = NULL;

/* Copies up to length bytes (all that is left when length is negative) from in to a new temporary file. */
static int copyPart(FILE *in, long length, char *path) {
	char buffer[8192];
	int fd = mkstemp(path);
	FILE *out = fd < 0 ? NULL : fdopen(fd, "wb");
	size_t read;
	if (out == NULL)
		return 0;
	while (length != 0 && (read = fread(buffer, 1, length < 0 || length > (long) sizeof buffer ? sizeof buffer : (size_t) length, in)) > 0) {
		fwrite(buffer, 1, read, out);
		if (length > 0)
			length -= read;
	}
	fclose(out);
	return length <= 0;
}

JNIEXPORT void JNICALL Java_com_fenlerel_spellcheckerpremium_core_hun_Hunspell_close(JNIEnv *env, jobject self) {
	if (handle != NULL) {
		Hunspell_destroy(handle);
		handle = NULL;
	}
}

JNIEXPORT void JNICALL Java_com_fenlerel_spellcheckerpremium_core_hun_Hunspell_init(JNIEnv *env, jobject self, jstring dictionaryPath) {
	char affPath[] = "/tmp/hunspell-aff-XXXXXX", dicPath[] = "/tmp/hunspell-dic-XXXXXX";
	const char *path = (*env)->GetStringUTFChars(env, dictionaryPath, NULL);
	FILE *in = fopen(path, "rb");
	long affLength;
	int ok = 0;
	(*env)->ReleaseStringUTFChars(env, dictionaryPath, path);
	Java_com_fenlerel_spellcheckerpremium_core_hun_Hunspell_close(env, self);
	if (in == NULL)
		return;
	if (fscanf(in, "%ld", &affLength) == 1 && fgetc(in) == '\n' && affLength > 0) {
		ok = copyPart(in, affLength, affPath);
		ok = copyPart(in, -1, dicPath) && ok;
		if (ok)
			handle = Hunspell_create(affPath, dicPath);
		unlink(affPath);
		unlink(dicPath);
	}
	fclose(in);
}

JNIEXPORT jboolean JNICALL Java_com_fenlerel_spellcheckerpremium_core_hun_Hunspell_check(JNIEnv *env, jobject self, jstring word) {
	const char *text;
	jboolean correct;
	if (handle == NULL)
		return JNI_FALSE;
	text = (*env)->GetStringUTFChars(env, word, NULL);
	correct = Hunspell_spell(handle, text) ? JNI_TRUE : JNI_FALSE;
	(*env)->ReleaseStringUTFChars(env, word, text);
	return correct;
}

JNIEXPORT jobjectArray JNICALL Java_com_fenlerel_spellcheckerpremium_core_hun_Hunspell_getSuggestions(JNIEnv *env, jobject self, jstring word) {
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	char **list = NULL;
	const char *text;
	int count = 0, i;
	jobjectArray result;
	if (handle != NULL) {
		text = (*env)->GetStringUTFChars(env, word, NULL);
		count = Hunspell_suggest(handle, &list, text);
		(*env)->ReleaseStringUTFChars(env, word, text);
	}
	result = (*env)->NewObjectArray(env, count, stringClass, NULL);
	for (i = 0; i < count; i++)
		(*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, list[i]));
	if (list != NULL)
		Hunspell_free_list(handle, &list, count);
	return result;
}
