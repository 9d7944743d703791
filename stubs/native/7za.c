// Stand-in for the native 7-Zip extractor library (lib7za.so) that provider/sevenz/Andro7za loads:
// only its a7za_extract. The extraction is handed on to the 7-Zip command of the system (Debian's
// p7zip-full: 7za, else 7z), started with posix_spawnp and waited for; its exit code is the
// result (0 done, 1 warning, 2 fatal error, 7 bad command line, 8 out of memory).
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

#define FATAL_ERROR 2
#define OUT_OF_MEMORY 8

/* Java strings as standard UTF-8 (JNI's own form differs for characters outside the BMP). */
static char *utf8(JNIEnv *env, jstring str)
{
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, str);
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	jstring charset = (*env)->NewStringUTF(env, "UTF-8");
	if (getBytes == NULL || charset == NULL)
		return NULL;
	jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, str, getBytes, charset);
	if (bytes == NULL || (*env)->ExceptionCheck(env))
		return NULL;
	jsize len = (*env)->GetArrayLength(env, bytes);
	char *res = malloc(len + 1);
	if (res != NULL) {
		(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *)res);
		res[len] = '\0';
	}
	return res;
}

/* The child's environment: the JVM's, with a UTF-8 locale so that 7-Zip reads the names it is
   given, and writes the files, in UTF-8. */
static char **child_environ(void)
{
	size_t n = 0;
	while (environ[n] != NULL)
		n++;
	char **envp = malloc((n + 2) * sizeof(char *));
	if (envp == NULL)
		return NULL;
	size_t j = 0;
	for (size_t i = 0; i < n; i++)
		if (strncmp(environ[i], "LC_ALL=", 7) != 0)
			envp[j++] = environ[i];
	envp[j++] = "LC_ALL=C.UTF-8";
	envp[j] = NULL;
	return envp;
}

static int run_7zip(char *archive, char *dstpath, char *name)
{
	static const char *tools[] = { "7za", "7z" };
	posix_spawn_file_actions_t actions;
	char **envp = child_environ();
	int result = FATAL_ERROR;
	pid_t pid = -1;
	int err = ENOENT;

	if (envp == NULL)
		return OUT_OF_MEMORY;
	posix_spawn_file_actions_init(&actions);
	/* The listing 7-Zip prints is of no use here. */
	posix_spawn_file_actions_addopen(&actions, STDOUT_FILENO, "/dev/null", O_WRONLY, 0);
	for (size_t i = 0; i < sizeof(tools) / sizeof(tools[0]) && err == ENOENT; i++) {
		/* x: keep the folders of the entry, so that it lands at <dir>/<name>; -spd: the name is
		   taken as it is, not as a wildcard; "--": no later argument is a switch. */
		char *argv[] = { (char *)tools[i], "x", "-y", "-bd", "-spd", dstpath, "--", archive, name, NULL };
		err = posix_spawnp(&pid, tools[i], &actions, NULL, argv, envp);
	}
	posix_spawn_file_actions_destroy(&actions);
	free(envp);
	if (err == 0) {
		int status;
		pid_t done;
		do {
			done = waitpid(pid, &status, 0);
		} while (done == -1 && errno == EINTR);
		if (done == pid && WIFEXITED(status))
			result = WEXITSTATUS(status);
	} else if (err == ENOMEM) {
		result = OUT_OF_MEMORY;
	}
	return result;
}

JNIEXPORT jint JNICALL Java_org_telderia_geek_bdviewer_provider_sevenz_Andro7za_a7za_1extract(
	JNIEnv *env, jobject thiz, jstring zipfile, jstring dstpath, jstring name)
{
	(void)thiz;
	if (zipfile == NULL || dstpath == NULL || name == NULL)
		return FATAL_ERROR;
	char *archive = utf8(env, zipfile);
	char *dst = utf8(env, dstpath);
	char *entry = utf8(env, name);
	int result;

	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	if (archive == NULL || dst == NULL || entry == NULL)
		result = OUT_OF_MEMORY;
	else
		result = run_7zip(archive, dst, entry);
	free(archive);
	free(dst);
	free(entry);
	return result;
}
