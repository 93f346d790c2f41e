/*
 * Stand-in for the app's native inference runtime (libdorbedor_llama.so). The real runtime and its
 * model weights cannot be had here. This one keeps the JNI surface of com.dorbedor.mvp.LlamaNative
 * and does plain work: load opens the model file and reports its size; generate emits the words of
 * the prompt it is given, one token each, until maxTokens or a cancel.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { STATUS_OK = 0, STATUS_NO_MODEL = 1, STATUS_NO_CONTEXT = 2, STATUS_CANCELLED = 3, STATUS_FAILED = 4 };

typedef struct {
    jlong bytes;
    jint context_tokens;
    volatile int cancelled;
} Model;

JNIEXPORT void JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeInit(JNIEnv *env, jclass cls, jstring dir) {}

JNIEXPORT jint JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeLoad(
        JNIEnv *env, jclass cls, jstring path, jint context_tokens, jlongArray result) {
    const char *file_name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(file_name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, file_name);
    if (file == NULL) return STATUS_NO_MODEL;
    fseek(file, 0, SEEK_END);
    long bytes = ftell(file);
    fclose(file);
    if (context_tokens <= 0) return STATUS_NO_CONTEXT;
    Model *model = calloc(1, sizeof(Model));
    model->bytes = bytes;
    model->context_tokens = context_tokens;
    jlong handle = (jlong) (intptr_t) model;
    (*env)->SetLongArrayRegion(env, result, 0, 1, &handle);
    return STATUS_OK;
}

JNIEXPORT void JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeFree(JNIEnv *env, jclass cls, jlong handle) {
    free((Model *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeModelBytes(JNIEnv *env, jclass cls, jlong handle) {
    return handle == 0 ? 0 : ((Model *) (intptr_t) handle)->bytes;
}

JNIEXPORT jint JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeContextTokens(JNIEnv *env, jclass cls, jlong handle) {
    return handle == 0 ? 0 : ((Model *) (intptr_t) handle)->context_tokens;
}

JNIEXPORT void JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeCancel(JNIEnv *env, jclass cls, jlong handle) {
    if (handle != 0) ((Model *) (intptr_t) handle)->cancelled = 1;
}

JNIEXPORT jint JNICALL Java_com_dorbedor_mvp_LlamaNative_nativeGenerate(JNIEnv *env, jclass cls, jlong handle,
        jstring prompt, jint max_tokens, jint seed, jstring json_schema, jobject sink) {
    Model *model = (Model *) (intptr_t) handle;
    if (model == NULL) return STATUS_NO_MODEL;
    model->cancelled = 0;
    jmethodID on_token = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "onToken", "(Ljava/lang/String;)V");
    if (on_token == NULL) return STATUS_FAILED;
    const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
    char *words = strdup(text);
    (*env)->ReleaseStringUTFChars(env, prompt, text);
    const struct timespec pace = {0, 20 * 1000 * 1000};
    int emitted = 0, status = STATUS_OK;
    char *saved = NULL;
    for (char *word = strtok_r(words, " \t\r\n", &saved); word != NULL && emitted < max_tokens;
            word = strtok_r(NULL, " \t\r\n", &saved)) {
        if (model->cancelled) {
            status = STATUS_CANCELLED;
            break;
        }
        char token[strlen(word) + 2];
        snprintf(token, sizeof token, "%s ", word);
        jstring piece = (*env)->NewStringUTF(env, token);
        (*env)->CallVoidMethod(env, sink, on_token, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) {
            status = STATUS_FAILED;
            break;
        }
        emitted++;
        nanosleep(&pace, NULL);
    }
    free(words);
    if (status == STATUS_OK && model->cancelled) status = STATUS_CANCELLED;
    return status;
}
