/*
 * Fetches a remote plugin description, downloads and unpacks the plugin archive when its version
 * is newer than SDK_VERSION, and checks the apk's signer digest. It then splices the plugin's dex
 * elements ahead of the host class loader's and builds a Resources object from the apk. checkPlug
 * must run first, because it sets the shared fields and the main-thread Handler that later steps
 * report to. The config request and the download each race a timer, and whichever posts first
 * decides the Handler's branch. Reflection helpers rethrow failures unchecked, so isLoadDex's
 * catch turns them into a false result.
 */
package com.ld.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ld.sdk.account.api.PlugCallback;
import com.ld.sdk.account.api.UpdateDownloadListener;
import com.ld.sdk.common.util.SpUtils;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PlugManager {
    /**
     * The handler looks for this name with the version code appended, e.g. ldsdk_plug.zip2491 for
     * version 2491, so an archive is reused only for the version it was saved under.
     */
    private static final String ZIP_FILE_NAME = "ldsdk_plug.zip";
    private static final String LD_PLUG_SIGN = "ld_plug_sign";
    /**
     * Preference key set true after a verified load; checkLoaded reads it to fall back to the
     * already extracted apk when a stage times out.
     */
    private static final String LD_PLUG_LOAD = "ld_plug_load";

    private static PlugManager instance;

    private Context mContext;
    private Resources mResources;
    /**
     * Paths here are built by plain concatenation, so this value must keep its trailing separator.
     */
    String mBasePath;
    PlugInfo mPlugInfo;
    PlugCallback mPlugCallback;
    Handler mHandler;
    /**
     * Set only after isLoadDex succeeds; getSoLibraryPath returns an empty string until then.
     */
    private boolean isLoadPlug = false;

    /**
     * Message codes for a finished config request, a finished download, or a timer firing before
     * either.
     */
    private final static int LD_NETWORK_REQUEST = 1;
    private final static int LD_DOWNLOAD_ZIP = 2;
    private final static int LD_TIME_OUT = 3;

    //SDK版本号
    private static final int SDK_VERSION = 2490;

    /**
     * Each flag guards one stage so that only the first of its result and its timer reaches the
     * Handler; later calls are dropped.
     */
    private boolean isSendDownloadMessage = false;
    private boolean isSendNetWorkMessage = false;

    private PlugManager() {
    }

    public synchronized static PlugManager getInstance() {
        if (instance == null) {
            instance = new PlugManager();
        }
        return instance;
    }

    /**
     * 初始化入口
     *
     * @param context  上下文
     * @param callback 初始化获取插件后的回调
     */
    public void checkPlug(final Context context, final PlugCallback callback) {
        mBasePath = "/data/data/" + context.getPackageName() + "/ldsdk/";
        mContext = context;
        mPlugCallback = callback;
        // Runs on the main thread for both stages: msg.what tells which event arrived, while
        // mPlugInfo, written by the request thread, decides whether there is anything to download.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Checked before msg.what, so it applies to every message once info is present:
                // with SDK_VERSION 2490, a remote versionCode of 2490 gives false and 2491 goes
                // on.
                if (mPlugInfo != null && SDK_VERSION >= mPlugInfo.versionCode) {//当前sdk版本号不低于远程插件版本，不下载更新账号插件
                    mPlugCallback.callback(false);
                    return false;
                }

                // A timeout from either stage falls back to any plugin loaded on an earlier run.
                if (msg.what == LD_TIME_OUT) {//网络或下载超时
                    checkLoaded();
                } else if (mPlugInfo != null) {
                    File zipFile = new File(mBasePath + ZIP_FILE_NAME + mPlugInfo.versionCode);
                    // An archive already on disk for this version is loaded directly; isReZip is
                    // true only when the download stage produced it, which forces re-extraction.
                    if (zipFile.exists()) {
                        //存在当前版本plug，则直接加载
                        isLoadDex(zipFile.getPath(), msg.what == LD_DOWNLOAD_ZIP);
                    } else {
                        // A download message with no versioned archive on disk falls back instead
                        // of downloading again; only the config message starts a download.
                        if (msg.what == LD_DOWNLOAD_ZIP) {
                            checkLoaded();
                        } else {
                            downloadPlug(mPlugInfo.downloadUrl, mPlugInfo.versionCode);
                        }

                    }
                } else {
                    // Reached by the config message when mPlugInfo stayed null; unlike the timeout
                    // branch, no earlier plugin is tried.
                    mPlugCallback.callback(false);
                }

                return false;
            }
        });
        // Must follow the Handler creation, since the request thread posts to mHandler as soon as
        // it starts.
        getPlugInfo();
    }

    /**
     * 检测本地是否加载过插件，加载过则加载本地插件
     */
    void checkLoaded() {
        // The empty path works because new File("").lastModified() is 0, so an existing ldsdk.apk
        // is not re-extracted, only verified again; with no apk, isLoadDex reports false.
        if (SpUtils.getBooleanValue(mContext, LD_PLUG_LOAD)) {
            isLoadDex("", false);
        } else {
            mPlugCallback.callback(false);
        }
    }

    /**
     * 下载插件
     */
    void downloadPlug(String fileUrl, final int plugVersionCode) {
        // The 3000 ms timer and the listener both go through sendDownloadZipMessage, so whichever
        // fires first wins and the other is dropped.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendDownloadZipMessage(LD_TIME_OUT);
            }
        }, 3000);

        DownloadMgr.getInstance().onDownload(mContext, fileUrl, mBasePath, new UpdateDownloadListener() {
            @Override
            public void progress(int progress, long current, long total) {

            }

            @Override
            public void error() {
                sendDownloadZipMessage(LD_TIME_OUT);
            }

            @Override
            public void complete(String path) {
                try {
                    // Appending the version code lets the handler find the file as ZIP_FILE_NAME
                    // plus version; if the rename fails nothing is sent here and the timer later
                    // delivers the timeout.
                    File zip = new File(path);
                    File newFile = new File(path + plugVersionCode);
                    if (zip.renameTo(newFile)) {
                        sendDownloadZipMessage(LD_DOWNLOAD_ZIP);
                    }
                } catch (Exception e) {
                    sendDownloadZipMessage(LD_TIME_OUT);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Synchronized so the flag check and set are atomic across threads; only the first flag passed
     * is sent, and later ones are ignored.
     */
    synchronized void sendDownloadZipMessage(int flag) {
        if (!isSendDownloadMessage) {
            Message message = new Message();
            message.what = flag;
            mHandler.sendMessage(message);
        }
        isSendDownloadMessage = true;
    }

    /**
     * Same once-only rule for the config stage: the request thread and its 2200 ms timer both call
     * this.
     */
    synchronized void sendNetWorkMessage(int flag) {
        if (!isSendNetWorkMessage) {
            Message message = new Message();
            message.what = flag;
            mHandler.sendMessage(message);
        }
        isSendNetWorkMessage = true;
    }

    /**
     * 加载DEX并获取Resource句柄
     *
     * @param zipPath 插件路径
     */
    public void isLoadDex(String zipPath, boolean isReZip) {
        try {
            String apkPath = mBasePath + "ldsdk.apk";
            File apkFile = new File(apkPath);
            // isReZip is true only right after a download, forcing the fresh archive over any
            // existing ldsdk.apk; otherwise an extracted apk is reused unless the archive is newer,
            // as when its download finished after the timeout.
            if (isReZip || !apkFile.exists() || apkFile.lastModified() < new File(zipPath).lastModified()) {
                unZip(zipPath, mBasePath);
            }

            // Only an apk signed by the expected certificate is loaded; the optimized dex goes to
            // the app's private dex directory.
            if (apkFile.exists() && checkApkSign(mContext, apkFile)) {// MD5验证，验证签名为了防止插件被修改
                File dex = mContext.getDir("dex", Context.MODE_PRIVATE);
                DexClassLoader classLoader = new DexClassLoader(apkPath, dex.getAbsolutePath(), null, mContext.getClassLoader());
                // Classes are injected before true is reported, so a caller reacting to true can
                // already load plugin classes through the host loader.
                inject(classLoader);
                mResources = loadResources();
                // Persisting the flag lets later timeouts reuse this apk through checkLoaded.
                SpUtils.setBooleanValue(mContext, LD_PLUG_LOAD, true);
                isLoadPlug = true;
                mPlugCallback.callback(true);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a missing apk, a failed signature check or any exception, including
        // reflection failures rethrown by sneakyThrow.
        mPlugCallback.callback(false);
    }

    private static final String MD5 = "ebb565a5b5978956daa26562177304bd";

    /**
     * Reads the archive's signing certificates without installing it and compares the MD5 of the
     * first one with MD5; unsigned or unreadable archives give false.
     */
    private boolean checkApkSign(Context context, File dexFile) {
        try {
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(dexFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (info != null && info.signatures != null && 0 < info.signatures.length) {
                String md5 = getMD5(info.signatures[0].toByteArray());
                return md5.equals(MD5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renders each digest byte as two lowercase hex digits, so the 16-byte MD5 becomes 32
     * characters, e.g. byte 0x0a gives 0a; b1 & 0xff turns negative bytes into values 128 to 255.
     */
    private String getMD5(byte[] b) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(b);
        byte[] digest = md.digest();
        StringBuilder md5 = new StringBuilder();
        for (byte b1 : digest) {
            md5.append(String.format("%02x", b1 & 0xff));
        }
        return md5.toString();
    }

    /**
     * Looks only under the device's most preferred ABI, e.g. arm64-v8a gives mBasePath +
     * arm64-v8a/libld-sdk.so; returns empty if the plugin is not loaded or the file is absent.
     */
    public String getSoLibraryPath() {
        try {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            if (null != supportedAbis && isLoadPlug) {
                String abi = supportedAbis[0];
                File file = new File(mBasePath + abi + "/libld-sdk.so");
                if (file.exists()) {
                    return file.getPath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Extracts the entries of zipPath into descDir, creating descDir first; an IOException when
     * opening the archive, as with an empty path, is printed and nothing is extracted.
     */
    public static void unZip(String zipPath, String descDir) {
        File pathFile = new File(descDir);
        try {
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }

            ZipFile zip = new ZipFile(zipPath);

            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                unZipChild(zip, entry, descDir);
            }
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one entry; a failure is printed and the entry skipped, so extraction can be partial,
     * and isLoadDex depends on its later apk existence and signature checks.
     */
    private static void unZipChild(ZipFile zip, ZipEntry entry, String descDir) {
        InputStream in = null;
        OutputStream out = null;
        //输入输出流
        try {
            //跳过解压路径不在目标目录内的条目
            File target = new File(descDir, entry.getName());
            // Canonicalizing resolves .. segments, so an entry such as ../x resolves outside
            // descDir and is skipped; the appended separator keeps a sibling such as ldsdk2 from
            // matching ldsdk.
            if (!target.getCanonicalPath().startsWith(new File(descDir).getCanonicalPath() + File.separator)) {
                return;
            }
            if (entry.isDirectory()) {
                // Relies on descDir ending with a separator.
                //文件夹创建
                new File(descDir + entry.getName()).mkdirs();
            } else {
                //文件解压到该路径下
                in = zip.getInputStream(entry);
                out = new FileOutputStream(new File(descDir, entry.getName()));
                // Copies in 1024-byte chunks until read returns no more data.
                byte[] buffer = new byte[1024];
                int count;
                //文件写入
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null until isLoadDex succeeds.
     */
    public Resources getResources() {
        return mResources;
    }

    /**
     * 将插件的dexElements合并到当前ClassLoader的dexElements前面，使插件中的类优先被加载
     *
     * @param plugClassLoader 插件apk的DexClassLoader
     */
    private void inject(DexClassLoader plugClassLoader) {
        //获取当前上下文下的所有dexElement
        PathClassLoader pathClassLoader = (PathClassLoader) mContext.getClassLoader();
        // Plugin elements go first, so the host loader, which scans dexElements in order, finds
        // plugin classes before its own copies; a host loader that is not a PathClassLoader throws
        // ClassCastException, which isLoadDex turns into false.
        Object plugElements = getDexElements(getPathList(plugClassLoader));
        Object hostElements = getDexElements(getPathList(pathClassLoader));
        Object dexElements = combineArray(plugElements, hostElements);

        // The merged array replaces the field on the host's own pathList object, so every later
        // lookup through the host loader sees it.
        Object pathList = getPathList(pathClassLoader);
        setField(pathList, pathList.getClass(), "dexElements", dexElements);
    }

    /**
     * getDeclaredField ignores inherited fields, hence the explicit ancestor class rather than the
     * loader's runtime subclass.
     */
    private Object getPathList(Object baseDexClassLoader) {
        try {
            return getField(baseDexClassLoader, Class.forName("dalvik.system.BaseDexClassLoader"), "pathList");//这里传进来的类其实是特定的子类，祖宗类BaseDexClassLoader获取pathList
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Reads a possibly private field declared exactly on clazz; any reflection failure is rethrown
     * unchecked.
     */
    private Object getField(Object target, Class<?> clazz, String field) {
        try {
            Field declaredField = clazz.getDeclaredField(field);
            declaredField.setAccessible(true);
            return declaredField.get(target);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Uses the runtime class of pathList, where dexElements is looked up.
     */
    private Object getDexElements(Object pathList) {
        return getField(pathList, pathList.getClass(), "dexElements");
    }

    private void setField(Object target, Class<?> declaredClass, String field, Object value) {
        try {
            Field declaredField = declaredClass.getDeclaredField(field);
            declaredField.setAccessible(true);
            declaredField.set(target, value);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 数组合并，这里首先获取容器中的类型，然后获取数组长度，最后实例里生成这个数组
     */
    private Object combineArray(Object arrayLhs, Object arrayRhs) {
        // Example: plugin [p0] and host [h0, h1] give [p0, h0, h1]; the component type comes from
        // the left array, so both arrays must hold that element type.
        Class<?> componentType = arrayLhs.getClass().getComponentType();
        int lhsLength = Array.getLength(arrayLhs);
        int rhsLength = Array.getLength(arrayRhs);
        int length = lhsLength + rhsLength;
        Object result = Array.newInstance(componentType, length);
        for (int index = 0; index < length; ++index) {
            if (index < lhsLength) {
                Array.set(result, index, Array.get(arrayLhs, index));
            } else {
                Array.set(result, index, Array.get(arrayRhs, index - lhsLength));
            }
        }
        return result;
    }

    /**
     * Builds a separate AssetManager holding only the extracted apk through the hidden
     * addAssetPath, using the host's display metrics and configuration so resource qualifiers
     * resolve as in the host.
     */
    private Resources loadResources() {//创建出插件APK的Resource对象
        try {
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.setAccessible(true);
            addAssetPath.invoke(assetManager, mBasePath + "ldsdk.apk");
            return new Resources(assetManager, mContext.getResources().getDisplayMetrics(), mContext.getResources().getConfiguration());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    private void getPlugInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The 2 s client limits apply per phase and do not bound the whole call; this
                // timer does, because it and the request both end in sendNetWorkMessage.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendNetWorkMessage(LD_TIME_OUT);
                    }
                }, 2200);

                String result = "";
                OkHttpClient client = new OkHttpClient().newBuilder().connectTimeout(2, TimeUnit.SECONDS).readTimeout(2, TimeUnit.SECONDS).writeTimeout(2, TimeUnit.SECONDS).build();
                // The URL can be overridden with the ldsdk.plugConfigUrl system property; headers
                // report the SDK version, API level, model, manufacturer and whether a certain
                // system library file exists.
                Request request = new Request.Builder()
                        .url(System.getProperty("ldsdk.plugConfigUrl", "https://sdk-resources.example/sdk/plug_config"))
                        .addHeader("sdkVersion", "" + SDK_VERSION)
                        .addHeader("androidVersion", getAndroidVersion())
                        .addHeader("model", getModel())
                        .addHeader("brand", getBrand())
                        .addHeader("isLdPlayer", "" + new File("/system/lib/libldutils.so").exists())
                        .build();

                // try-with-resources closes the response; only a 200 body is kept.
                try (Response response = client.newCall(request).execute()) {
                    int code = response.code();
                    if (code == 200) {
                        result = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A non-200 reply, an I/O error or a body that is not JSON leaves mPlugInfo null,
                // which the handler reports as false.
                if (null != result && !result.equals("")) {
                    try {
                        mPlugInfo = new Gson().fromJson(result, PlugInfo.class);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    }
                }
                // Sent even when parsing failed, so the handler still reports a result unless the
                // timer already fired.
                sendNetWorkMessage(LD_NETWORK_REQUEST);
            }
        }).start();
    }

    String getModel() {
        // Falls back to an empty string on any exception; getBrand and getAndroidVersion follow
        // the same pattern.
        String model = "";
        try {
            model = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    String getBrand() {
        String manufacturer = "";
        try {
            manufacturer = Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manufacturer;
    }

    public static String getAndroidVersion() {
        String sdk = "";
        try {
            sdk = "" + Build.VERSION.SDK_INT;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sdk;
    }

    /**
     * The cast to T is unchecked under erasure, so checked throwables pass through as if
     * unchecked; the RuntimeException return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
