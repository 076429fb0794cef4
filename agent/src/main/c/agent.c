#include <jvmti.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NATIVE_ACCESS "at/jku/ssw/mevss/benchmarks/agent/BenchmarkManagedAgentNativeAccess"

static jvmtiEnv *jvmti;
static jclass native_access;
static jmethodID instrument_method;
/* ";"-framed list of internal class names to instrument, e.g. ";java/lang/System;java/lang/Runtime;" */
static char *classes;
static int all_classes;
static __thread int in_instrument;

static int monitoring;
static jlong gc_start;
static jlong gc_pause_count;
static jlong gc_pause_nanos;

static jlong now_nanos(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (jlong) ts.tv_sec * 1000000000L + ts.tv_nsec;
}

static int is_listed(const char *name)
{
    size_t len = strlen(name);
    const char *p = classes + 1;
    while ((p = strstr(p, name)) != NULL) {
        if (p[-1] == ';' && p[len] == ';')
            return 1;
        p++;
    }
    return 0;
}

static void JNICALL class_file_load_hook(jvmtiEnv *env, JNIEnv *jni, jclass class_being_redefined, jobject loader,
        const char *name, jobject protection_domain, jint class_data_len, const unsigned char *class_data,
        jint *new_class_data_len, unsigned char **new_class_data)
{
    jbyteArray data, result;
    unsigned char *bytes;

    if (name == NULL || classes == NULL || in_instrument || (!all_classes && !is_listed(name)))
        return;
    in_instrument = 1;
    data = (*jni)->NewByteArray(jni, class_data_len);
    if (data != NULL) {
        (*jni)->SetByteArrayRegion(jni, data, 0, class_data_len, (const jbyte *) class_data);
        result = (*jni)->CallStaticObjectMethod(jni, native_access, instrument_method, data, loader);
        if (!(*jni)->ExceptionCheck(jni) && result != NULL && !(*jni)->IsSameObject(jni, result, data)) {
            jint len = (*jni)->GetArrayLength(jni, result);
            if ((*env)->Allocate(env, len, &bytes) == JVMTI_ERROR_NONE) {
                (*jni)->GetByteArrayRegion(jni, result, 0, len, (jbyte *) bytes);
                *new_class_data_len = len;
                *new_class_data = bytes;
            }
        }
        (*jni)->DeleteLocalRef(jni, result);
        (*jni)->DeleteLocalRef(jni, data);
    }
    if ((*jni)->ExceptionCheck(jni)) {
        (*jni)->ExceptionDescribe(jni);
        (*jni)->ExceptionClear(jni);
    }
    in_instrument = 0;
}

static void retransform_loaded_classes(void)
{
    jint count, n = 0, i;
    jclass *loaded;
    char *signature;

    if ((*jvmti)->GetLoadedClasses(jvmti, &count, &loaded) != JVMTI_ERROR_NONE)
        return;
    for (i = 0; i < count; i++) {
        jboolean modifiable = JNI_FALSE;
        (*jvmti)->IsModifiableClass(jvmti, loaded[i], &modifiable);
        if (modifiable && (*jvmti)->GetClassSignature(jvmti, loaded[i], &signature, NULL) == JVMTI_ERROR_NONE) {
            /* "Ljava/lang/System;" is checked as "java/lang/System" */
            size_t len = strlen(signature);
            if (signature[0] == 'L' && len > 2) {
                signature[len - 1] = '\0';
                if (is_listed(signature + 1))
                    loaded[n++] = loaded[i];
            }
            (*jvmti)->Deallocate(jvmti, (unsigned char *) signature);
        }
    }
    if (n > 0 && (*jvmti)->RetransformClasses(jvmti, n, loaded) != JVMTI_ERROR_NONE)
        fprintf(stderr, "agent: could not retransform loaded classes\n");
    (*jvmti)->Deallocate(jvmti, (unsigned char *) loaded);
}

static void JNICALL vm_init(jvmtiEnv *env, JNIEnv *jni, jthread thread)
{
    jclass class_loader = (*jni)->FindClass(jni, "java/lang/ClassLoader");
    jclass class_class = (*jni)->FindClass(jni, "java/lang/Class");
    jobject system_loader = (*jni)->CallStaticObjectMethod(jni, class_loader,
            (*jni)->GetStaticMethodID(jni, class_loader, "getSystemClassLoader", "()Ljava/lang/ClassLoader;"));
    jclass loaded;
    jstring list;
    const char *chars;

    /* Class.forName initializes the class, whose static init loads -Dbenchmarkexecutor.agent.class */
    loaded = (*jni)->CallStaticObjectMethod(jni, class_class,
            (*jni)->GetStaticMethodID(jni, class_class, "forName",
                    "(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;"),
            (*jni)->NewStringUTF(jni, "at.jku.ssw.mevss.benchmarks.agent.BenchmarkManagedAgentNativeAccess"),
            JNI_TRUE, system_loader);
    if ((*jni)->ExceptionCheck(jni))
        goto failed;
    native_access = (*jni)->NewGlobalRef(jni, loaded);
    instrument_method = (*jni)->GetStaticMethodID(jni, native_access, "instrument",
            "([BLjava/lang/ClassLoader;)[B");
    if (instrument_method == NULL)
        goto failed;
    list = (*jni)->CallStaticObjectMethod(jni, native_access,
            (*jni)->GetStaticMethodID(jni, native_access, "getClassesToInstrument", "()Ljava/lang/String;"));
    if ((*jni)->ExceptionCheck(jni) || list == NULL)
        goto failed;

    chars = (*jni)->GetStringUTFChars(jni, list, NULL);
    classes = malloc(strlen(chars) + 3);
    sprintf(classes, ";%s;", chars);
    (*jni)->ReleaseStringUTFChars(jni, list, chars);
    all_classes = is_listed("<all>");

    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_CLASS_FILE_LOAD_HOOK, NULL);
    retransform_loaded_classes();
    return;

failed:
    fprintf(stderr, "agent: could not initialize " NATIVE_ACCESS "\n");
    if ((*jni)->ExceptionCheck(jni)) {
        (*jni)->ExceptionDescribe(jni);
        (*jni)->ExceptionClear(jni);
    }
}

/* GC callbacks run inside the pause: no JNI, only plain stores */
static void JNICALL gc_started(jvmtiEnv *env)
{
    __atomic_store_n(&gc_start, now_nanos(), __ATOMIC_RELAXED);
}

static void JNICALL gc_finished(jvmtiEnv *env)
{
    if (__atomic_load_n(&monitoring, __ATOMIC_ACQUIRE)) {
        __atomic_add_fetch(&gc_pause_nanos, now_nanos() - __atomic_load_n(&gc_start, __ATOMIC_RELAXED), __ATOMIC_RELAXED);
        __atomic_add_fetch(&gc_pause_count, 1, __ATOMIC_RELEASE);
    }
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    const char *base = options != NULL && strncmp(options, "class-path-base=", 16) == 0 ? options + 16 : NULL;
    char *path;
    jvmtiCapabilities capabilities;
    jvmtiEventCallbacks callbacks;

    if (base == NULL) {
        fprintf(stderr, "agent: expected option class-path-base=DIR\n");
        return JNI_ERR;
    }
    if ((*vm)->GetEnv(vm, (void **) &jvmti, JVMTI_VERSION_1_2) != JNI_OK)
        return JNI_ERR;

    path = malloc(strlen(base) + sizeof("agent-boot.jar"));
    sprintf(path, "%sagent-boot.jar", base);
    /* also on the system search, as the boot loader's resources (javassist reads classes as resources)
       do not include segments appended here */
    if ((*jvmti)->AddToBootstrapClassLoaderSearch(jvmti, path) != JVMTI_ERROR_NONE
            || (*jvmti)->AddToSystemClassLoaderSearch(jvmti, path) != JVMTI_ERROR_NONE)
        fprintf(stderr, "agent: cannot add %s\n", path);
    sprintf(path, "%sagent.jar", base);
    if ((*jvmti)->AddToSystemClassLoaderSearch(jvmti, path) != JVMTI_ERROR_NONE)
        fprintf(stderr, "agent: cannot add %s\n", path);
    free(path);

    memset(&capabilities, 0, sizeof(capabilities));
    capabilities.can_generate_all_class_hook_events = 1;
    capabilities.can_retransform_classes = 1;
    capabilities.can_generate_garbage_collection_events = 1;
    if ((*jvmti)->AddCapabilities(jvmti, &capabilities) != JVMTI_ERROR_NONE)
        return JNI_ERR;

    memset(&callbacks, 0, sizeof(callbacks));
    callbacks.VMInit = vm_init;
    callbacks.ClassFileLoadHook = class_file_load_hook;
    callbacks.GarbageCollectionStart = gc_started;
    callbacks.GarbageCollectionFinish = gc_finished;
    (*jvmti)->SetEventCallbacks(jvmti, &callbacks, sizeof(callbacks));
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_START, NULL);
    (*jvmti)->SetEventNotificationMode(jvmti, JVMTI_ENABLE, JVMTI_EVENT_GARBAGE_COLLECTION_FINISH, NULL);
    return JNI_OK;
}

JNIEXPORT void JNICALL Java_at_jku_ssw_mevss_benchmarks_agent_BenchmarkManagedAgent_forceGC(JNIEnv *jni, jclass cls)
{
    (*jvmti)->ForceGarbageCollection(jvmti);
}

JNIEXPORT void JNICALL Java_at_jku_ssw_mevss_benchmarks_agent_BenchmarkManagedAgent_reset(JNIEnv *jni, jclass cls)
{
    __atomic_store_n(&gc_pause_count, 0, __ATOMIC_RELAXED);
    __atomic_store_n(&gc_pause_nanos, 0, __ATOMIC_RELAXED);
}

JNIEXPORT void JNICALL Java_at_jku_ssw_mevss_benchmarks_agent_BenchmarkManagedAgent_startMonitoring(JNIEnv *jni,
        jclass cls)
{
    __atomic_store_n(&monitoring, 1, __ATOMIC_RELEASE);
}

JNIEXPORT void JNICALL Java_at_jku_ssw_mevss_benchmarks_agent_BenchmarkManagedAgent_stopMonitoring(JNIEnv *jni,
        jclass cls)
{
    __atomic_store_n(&monitoring, 0, __ATOMIC_RELEASE);
}

JNIEXPORT jobjectArray JNICALL Java_at_jku_ssw_mevss_benchmarks_agent_BenchmarkManagedAgent_getNativeProperties(
        JNIEnv *jni, jclass cls)
{
    jclass tuple = (*jni)->FindClass(jni, "at/jku/ssw/mevss/benchmarks/agent/Tuple");
    jclass long_class = (*jni)->FindClass(jni, "java/lang/Long");
    jclass double_class = (*jni)->FindClass(jni, "java/lang/Double");
    jmethodID init = (*jni)->GetMethodID(jni, tuple, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jobject count = (*jni)->CallStaticObjectMethod(jni, long_class,
            (*jni)->GetStaticMethodID(jni, long_class, "valueOf", "(J)Ljava/lang/Long;"),
            __atomic_load_n(&gc_pause_count, __ATOMIC_ACQUIRE));
    jobject time = (*jni)->CallStaticObjectMethod(jni, double_class,
            (*jni)->GetStaticMethodID(jni, double_class, "valueOf", "(D)Ljava/lang/Double;"),
            __atomic_load_n(&gc_pause_nanos, __ATOMIC_RELAXED) / 1e9);
    jobjectArray result = (*jni)->NewObjectArray(jni, 2, tuple, NULL);

    (*jni)->SetObjectArrayElement(jni, result, 0,
            (*jni)->NewObject(jni, tuple, init, (*jni)->NewStringUTF(jni, "gc_pause_count"), count));
    (*jni)->SetObjectArrayElement(jni, result, 1,
            (*jni)->NewObject(jni, tuple, init, (*jni)->NewStringUTF(jni, "gc_pause_time"), time));
    return result;
}
