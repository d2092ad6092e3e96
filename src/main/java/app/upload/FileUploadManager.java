/*
 * Uploads a local file to the file-manager gateway in 2 MiB parts and reports each outcome to
 * Flutter. splitAndUpload hashes the whole file, announces the part count, then queues one
 * ChunkUploadTask per byte range on a five-thread pool. Each task saves its slice in a directory
 * named by the whole-file MD5, posts it, and deletes the saved slice once the server accepts it.
 * uploadSplitFiles resumes by resending whatever slices are still saved there, or falls back to
 * splitAndUpload when none are.
 */
package app.upload;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.valsavel.utils.network.entity.ResultBean;
import cn.valsavel.utils.util.model.UserBean;

import app.config.ServerConfig;

import app.util.AppHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.idlefish.flutterboost.FlutterBoost;

import com.alibaba.fastjson.JSON;

public class FileUploadManager {
    public ExecutorService executor;
    public Context context;
    public static FileUploadManager instance;

    public FileUploadManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates one shared instance under a class lock. The context is replaced on every
     * call, so ensureDir uses the files directory of the latest caller's context.
     */
    public static FileUploadManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FileUploadManager.class) {
                if (instance == null) {
                    instance = new FileUploadManager(context);
                }
            }
        }
        instance.context = context;
        return instance;
    }

    /**
     * Streams the file through MD5 in 8 KiB reads. BigInteger with signum 1 keeps the digest
     * positive, and because toString(16) drops leading zeros the loop pads back to 32 hex digits;
     * a digest whose first byte is 0x0a gives 31 digits before padding. Returns null if the file
     * cannot be read.
     */
    public static String computeMd5(String path) {
        String cs = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            fis.close();
            BigInteger bigInt = new BigInteger(1, digest.digest());
            cs = bigInt.toString(16);
            while (cs.length() < 32) {
                cs = "0" + cs;
            }
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return cs;
    }

    /**
     * 异步上传文件
     */
    public void uploadSplitFiles(String filePath, String businessId, String id) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        // The directory is named by the whole-file digest, so a second upload of the same content
        // finds the parts left by an earlier attempt.
        String fileMd5 = computeMd5(file.getPath());
        String dirPath = ensureDir(fileMd5, id);
        // An empty path means ensureDir has already reported a failure.
        if (dirPath.isEmpty()) {
            return;
        }
        File directory = new File(dirPath);
        // Each file left in the MD5 directory is a part not yet confirmed: it is uploaded whole, and
        // its file name is used as the chunk index. With none left the file goes through
        // splitAndUpload.
        File[] files = directory.listFiles();
        if (files.length == 0) {
            splitAndUpload(filePath, businessId, id);
            return;
        }
        // Each call creates a new pool of five threads and replaces the executor field. shutdown
        // lets the queued parts finish but accepts no further tasks.
        executor = Executors.newFixedThreadPool(5);
        for (File part : files) {
            String name = part.getName();
            ChunkUploadTask task = new ChunkUploadTask(fileMd5, businessId, part.getPath(), id, name);
            executor.submit(task);
        }
        executor.shutdown();
    }

    /**
     * Creates filesDir/<md5> if needed. If mkdirs fails, it reports a failure with totalCount -1
     * and returns an empty string, which both callers check before going on.
     */
    public final String ensureDir(String fileMd5, String id) {
        File docDir = new File(context.getFilesDir(), fileMd5);
        if (!docDir.exists()) {
            if (!docDir.mkdirs()) {
                postUploadResult(fileMd5, false, "", "临时文件创建失败", -1, id);
                return "";
            }
        }
        return docDir.getPath();
    }

    /**
     * Called only after the server accepts a part, so uploadSplitFiles will not send that part
     * again.
     */
    public final void deleteFile(String path, String name) {
        File file = new File(path, name);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 合并文件
     */
    public void mergeChunks() {
        // Concatenates the files of the fileMd5 directory, sorted by name, into the file aaaa
        // under fileMd51 using 1 KiB copies. Any exception is only printed.
        try {
            File docDir = new File(context.getFilesDir(), "fileMd51");
            if (!docDir.exists()) {
                if (!docDir.mkdirs())
                    return;
            }
            File toDir = new File(context.getFilesDir(), "fileMd5");
            File aFile = new File(docDir, "aaaa");
            FileOutputStream fos = new FileOutputStream(aFile);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            File dir = new File(toDir.getPath());
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                for (File file : files) {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                    }
                    bis.close();
                    fis.close();
                }
            }
            bos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any file of the same name. Exceptions reach run, which reports the part as failed.
     */
    public final void writeBytes(String parentFile, String fileName, byte[] bytes) throws Exception {
        File aFile = new File(parentFile, fileName);
        if (aFile.exists()) {
            aFile.delete();
        }
        aFile.createNewFile();
        FileOutputStream fos = new FileOutputStream(aFile);// 建立一个可存取字节的文件
        fos.write(bytes);// 将字节写入文件
        fos.close();// 关闭文件
    }

    /**
     * Uploads one part in one of two modes. Range mode reads bytes start to end of the file and
     * saves them as tempDir/chunkIndex. Path mode sends a part file that is already saved.
     */
    public class ChunkUploadTask implements Runnable {
        public File file;
        public int start;
        public int end;
        public String chunkIndex;
        public String fileMd5;
        public String businessId;
        public String id;
        public String tempDir;
        public String filePath;

        public ChunkUploadTask(File file, int start, int end, String chunkIndex, String fileMd5, String businessId, String tempDir, String id) {
            this.file = file;
            this.start = start;
            this.end = end;
            this.chunkIndex = chunkIndex;
            this.fileMd5 = fileMd5;
            this.businessId = businessId;
            this.tempDir = tempDir;
            this.id = id;
        }

        /**
         * Path mode: tempDir is the part's own parent, so a part that is accepted can be deleted
         * from where it lies.
         */
        public ChunkUploadTask(String fileMd5, String businessId, String filePath, String id, String chunkIndex) {
            this.fileMd5 = fileMd5;
            this.businessId = businessId;
            this.filePath = filePath;
            this.chunkIndex = chunkIndex;
            this.id = id;
            this.tempDir = new File(filePath).getParent();
        }

        /**
         * "%02x" keeps each byte's leading zero, giving 32 lowercase hex digits, the same form
         * computeMd5 gives when the part is later resent. Returns null if MD5 is unavailable.
         */
        public final String md5Hex(byte[] bytes) {
            try {
                StringBuilder sb = new StringBuilder();
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                for (byte b : md5.digest(bytes)) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Fills end - start bytes from offset start. For chunk 2 of a 5 MiB file, that is 1048576
         * bytes from offset 4194304.
         */
        public final byte[] readChunk() throws Exception {
            byte[] b = new byte[end - start];
            FileInputStream fis = new FileInputStream(file);
            fis.skip(start);
            fis.read(b);
            fis.close();
            return b;
        }

        /**
         * Posts the part as multipart form data: the file part is named by its own digest, and the
         * form also carries the whole-file md5, the chunk index and the part digest as splitMd5.
         * count starts at 0 and a network failure retries while it is below 3, so up to four sends
         * are made before a failure is reported.
         */
        public final void upload(String md5, byte[] b, int count) {
            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", md5, RequestBody.create(MediaType.parse("application/octet-stream"), b))
                    .addFormDataPart("md5", fileMd5)
                    .addFormDataPart("chunk", "" + chunkIndex)
                    .addFormDataPart("splitMd5", md5)
                    .build();

            UserBean userBean = AppHelper.getCurrentUser();
            String token = userBean.token_type + " " + userBean.access_token;
            String url = ServerConfig.getInstance().gatewayUrl + "file-manager/upload/split/simple/" + businessId;

            Request request = new Request.Builder()
                    .url(url)
                    .header("Content-Type", "multipart/form-data")
                    .header("Authorization", token)
                    .post(requestBody)
                    .build();
            // enqueue returns at once, and the callbacks run on OkHttp's background threads, which
            // is why postUploadResult hops to the main looper.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    if (count < 3) {
                        upload(md5, b, count + 1);
                        return;
                    }
                    postUploadResult(fileMd5, false, md5, "", -1, id);
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    String result = response.body().string();
                    // A body containing ERROR_500 counts as a failure before any JSON parsing. The
                    // saved part stays in place for a later resume.
                    if (result.contains("ERROR_500")) {
                        postUploadResult(fileMd5, false, md5, "", -1, id);
                        return;
                    }
                    ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                    // Only an accepted part is deleted, so every failed part remains for
                    // uploadSplitFiles to resend.
                    if (resultBean.success) {
                        deleteFile(tempDir, chunkIndex);
                        postUploadResult(fileMd5, true, md5, "", -1, id);
                    } else {
                        postUploadResult(fileMd5, false, md5, resultBean.msg, -1, id);
                    }
                }
            });
        }

        @Override
        public void run() {
            try {
                byte[] bytes;
                // A non-empty filePath selects path mode. Otherwise the range is read and saved
                // first, so it survives a failed send, and then uploaded.
                if (filePath != null && filePath.length() > 0) {
                    String md5 = computeMd5(filePath);
                    File file = new File(filePath);
                    int length = (int) file.length();
                    bytes = new byte[length];
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(bytes);
                    fis.close();
                    upload(md5, bytes, 0);
                } else {
                    bytes = readChunk();
                    if (bytes != null) {
                        String md5 = md5Hex(bytes);
                        writeBytes(tempDir, chunkIndex, bytes);
                        upload(md5, bytes, 0);
                    }
                }
            } catch (Exception e) {
                // Any read, write or setup failure is reported as a failed part with an empty
                // splitMd5.
                e.printStackTrace();
                postUploadResult(fileMd5, false, "", "", -1, id);
            }
        }
    }

    public static void postFlutterEvent(HashMap<String, Object> args) {
        FlutterBoost.instance().sendEventToFlutter("baseFlutterEvent", args);
    }

    /**
     * totalCount is -1 on every result except splitAndUpload's announcement, which carries the
     * part count. The send goes through the main looper because callers run on pool and OkHttp
     * threads.
     */
    public final void postUploadResult(String fileMd5, boolean isSuccess, String splitMd5, String reason, int totalCount, String id) {
        // 发布上传结果到flutter端
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("action", "uploadFileResult");
        hashMap.put("fileMd5", fileMd5);
        hashMap.put("isSuccess", isSuccess);
        hashMap.put("splitMd5", splitMd5);
        hashMap.put("reason", reason);
        hashMap.put("totalCount", totalCount);
        hashMap.put("id", id);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> postFlutterEvent(hashMap));
    }

    public void splitAndUpload(String filePath, String businessId, String id) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        // Parts are 2097152 bytes and partCount rounds up: a 5 MiB file gives ceil(2.5) = 3. An
        // empty file gives 0, so only the announcement is sent.
        final int partSize = 2 * 1024 * 1024;
        int partCount = (int) Math.ceil((double) file.length() / partSize);
        String fileMd5 = computeMd5(file.getPath());
        // The announcement goes out before any part, with isSuccess true and an empty splitMd5, so
        // Flutter knows how many part results to expect.
        postUploadResult(fileMd5, true, "", "", partCount, id);
        String dirPath = ensureDir(fileMd5, id);
        if (dirPath.isEmpty()) {
            return;
        }
        executor = Executors.newFixedThreadPool(5);
        for (int chunkIndex = 0; chunkIndex < partCount; chunkIndex++) {
            int start = chunkIndex * partSize;
            // Clamped to the file length, so the last part stops at the end of the file.
            int end = Math.min(start + partSize, (int) file.length());
            ChunkUploadTask task = new ChunkUploadTask(file, start, end, "" + chunkIndex, fileMd5, businessId, dirPath, id);
            executor.submit(task);
        }
        executor.shutdown();
    }
}
