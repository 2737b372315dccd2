/*
 * Stand-in for the app's native "iperf" library (libiperf.so), which no registry serves.
 * It hands TestFragment.startTest on to Debian's libiperf (iperf3 3.12): the arguments are
 * parsed as iperf3's command line, a client test is run against the server they name, and the
 * test's text output (the JSON report with -J) is handed back to TestFragment.onIperfReturn in
 * one call, on the calling thread, as onIperfReturn reads each call as a whole report. Returns libiperf's result, 0 or -1; with -J libiperf puts a
 * failure in the report's "error" instead and returns 0.
 * packageName named the app's data folder on a phone; here libiperf's own /tmp template serves.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <getopt.h>
#include <iperf_api.h>

JNIEXPORT jint JNICALL
Java_com_dalratra_dalratra_fragment_TestFragment_startTest(JNIEnv *env, jobject thiz,
        jstring packageName, jint argc, jobjectArray argv)
{
    char **args = calloc(argc + 1, sizeof(char *));
    for (int i = 0; i < argc; i++) {
        jstring arg = (jstring) (*env)->GetObjectArrayElement(env, argv, i);
        const char *s = (*env)->GetStringUTFChars(env, arg, NULL);
        args[i] = strdup(s);
        (*env)->ReleaseStringUTFChars(env, arg, s);
        (*env)->DeleteLocalRef(env, arg);
    }

    /* The test writes its output to a temporary log file, read back once the test is over. */
    char path[] = "/tmp/iperf-out.XXXXXX";
    close(mkstemp(path));

    struct iperf_test *test = iperf_new_test();
    iperf_defaults(test);
    iperf_set_test_logfile(test, path);
    optind = 0; /* getopt starts afresh for each test in this process */
    int result = iperf_parse_arguments(test, argc, args);
    if (result == 0) {
        result = iperf_run_client(test);
    }
    if (result < 0) {
        iperf_err(test, "%s", iperf_strerror(i_errno));
    }
    iperf_free_test(test); /* also closes the log file */

    FILE *log = fopen(path, "r");
    fseek(log, 0, SEEK_END);
    long size = ftell(log);
    rewind(log);
    char *output = calloc(size + 1, 1);
    fread(output, 1, size, log);
    fclose(log);
    unlink(path);

    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID onIperfReturn = (*env)->GetMethodID(env, cls, "onIperfReturn", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, output);
    (*env)->CallVoidMethod(env, thiz, onIperfReturn, line);

    free(output);
    for (int i = 0; i < argc; i++) {
        free(args[i]);
    }
    free(args);
    return result < 0 ? -1 : 0;
}
