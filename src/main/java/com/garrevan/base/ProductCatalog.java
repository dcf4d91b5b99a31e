/*
 * Keeps one shared product category catalog. It gets a per-product zip archive from the server,
 * unpacks it under a products directory and parses the JSON inside into two Category trees: one
 * with every node, and one that keeps only nodes with a non-zero publishFlag. initProduct sets the
 * product id, loads whatever is already on disk, then downloads the archive or re-extracts it. The
 * download callback saves the archive and calls reinstallFromZip, which wipes the product
 * directory, unzips it and calls refresh to rebuild both trees. Lookups, icon loading and JSON
 * export then read these trees, while the downloading flag blocks duplicate downloads.
 */
package com.garrevan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.garrevan.base.core.BroadcastHandler;
import com.garrevan.base.define.AppConfig;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.ImageStorageUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.ZipUtil;
import com.garrevan.garrevan.adapter.AccountDeviceRequests;
import com.ixritec.ralvitra.bean.export.Category;
import com.ixritec.ralvitra.http.HttpCallback;
import com.ixritec.ralvitra.http.core.FileDownload;
import com.ixritec.ralvitra.http.core.ICallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品功能库管理
 */
public class ProductCatalog {

    private final static String TAG = "h";

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one productId,
     * one pair of trees and one downloading flag.
     */
    private static ProductCatalog instance = new ProductCatalog();

    /**
     * 产品ID
     */
    public String productId;

    /**
     * Raw text of the catalog JSON, reassigned by each refresh that finds the file;
     * containsInCatalog searches it as plain text.
     */
    private String catalogJson;

    /**
     * Set by downloadCategoryZip and cleared by either callback path; while it is true, new
     * downloads are skipped and getIconDrawable returns null.
     */
    private boolean downloading;

    /**
     * 产品分类树，包含未发布的子分类
     */
    private Category rootCategory = new Category();

    /**
     * 已发布的子分类树
     */
    private Category publishedCategory = new Category();

    /**
     * Filled lazily by getFlatCategories from publishedCategory and returned as the same list on
     * later calls.
     */
    private List<Category> flatCategories = new ArrayList<>(); // 保存发布的子分类树的全部叶子分类
    /**
     * Zero-length arrays used only as monitors: treeLock covers reinstallFromZip and dataLock
     * covers refresh, which is called inside reinstallFromZip, so the nesting order is treeLock
     * then dataLock.
     */
    private final byte[] treeLock = new byte[0];
    private final byte[] dataLock = new byte[0];

    /**
     * 获取实例 单例模式
     */
    public static ProductCatalog getInstance() {
        return instance;
    }

    /**
     * Loads the existing catalog first, then downloads when no archive is cached; when an archive
     * exists and changed is false, the trees come only from the files already extracted.
     */
    public void initProduct(String tid, boolean changed) {
        productId = tid;
        refresh();

        boolean isZipDownloaded = ImageStorageUtils.isCachedFileExists("", zipFileName());
        if (!isZipDownloaded)
            downloadCategoryZip();
        else if (changed)
            reinstallFromZip();
    }

    /**
     * Plain substring test on the raw JSON, so a modelId found anywhere in the text, in any field,
     * matches; it is false before any catalog has been read.
     */
    public boolean containsInCatalog(String modelId) {
        return catalogJson != null && catalogJson.contains(modelId);
    }

    /**
     * 当前设备型号是否存在于当前品牌中
     */
    public boolean hasCategory(String modelId) {
        // Tries the cheap text search first and only then passes the same string as a model name
        // to getCategoryByModel, which may trigger a refresh when the tree is empty.
        return containsInCatalog(modelId) || (getCategoryByModel(modelId) != null);
    }

    /**
     * 取发布过的产品分类层级
     */
    public Category getPublishedCategory() {
        return publishedCategory;
    }

    /**
     * 获取产品ID
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 重新加载产品分类数据
     */
    public void refresh() {
        // The whole rebuild runs under dataLock so two refreshes cannot interleave additions to
        // the same trees.
        synchronized (dataLock) {
            // Both trees must be emptied first because the parsers append to existing children;
            // without this a second refresh would duplicate every node.
            if (rootCategory.hasChildren()) {
                rootCategory.setChildren(null);
            }
            if (publishedCategory.hasChildren()) {
                publishedCategory.setChildren(null);
            }
            // parsePublishedChildren stops at a parent whose isPublished() is false, so the root
            // is given publish flag 1 before it is passed in.
            publishedCategory.setPublishFlag(1);
            if (productId == null)
                productId = Constant.cachedLabel;
            LogUtils.logDebug(TAG, "loadConfig tid= " + productId + " , current = " + Constant.cachedLabel);

            // The catalog is read from products/<id>/<id>.json; for an id of A1 that is
            // products/A1/A1.json.
            String productDirName = "products" + File.separator + productId;
            String jsonPath = productId + ".json";

            boolean isCatalogPresent = ImageStorageUtils.isCachedFileExists(productDirName, jsonPath);
            if (!isCatalogPresent) {
                LogUtils.logWarn(TAG, "Product catalog file not exist.");
            } else {
                catalogJson = ImageStorageUtils.readCachedText(productDirName, jsonPath);
                if (catalogJson != null)
                    try {
                        // Expects an object whose "data" array has a first element with a
                        // "children" array; any missing key throws JSONException, caught below,
                        // which can leave rootCategory partly filled.
                        JSONArray childrenJson = (new JSONObject(catalogJson)).getJSONArray("data").getJSONObject(0).getJSONArray("children");
                        parseChildren(childrenJson, rootCategory);
                        parsePublishedChildren(childrenJson, publishedCategory);
                        // Sent only after both trees have been built from the same children array.
                        BroadcastHandler.sendMsg(2099);
                    } catch (JSONException e) {
                        LogUtils.logWarn(TAG, e.getMessage());
                    }
            }
        }
    }

    private String zipFileName() {
        return productId + ".zip";
    }

    /**
     * Deletes the extracted directory before unzipping so files from an older archive do not
     * survive. If the archive is missing, the directory is still deleted and refresh is not
     * called. An unzip IOException is only printed, and refresh then reads whatever was extracted.
     */
    public void reinstallFromZip() {
        synchronized (treeLock) {
            String productDirName = "products" + File.separator + productId;
            String zipFileName = zipFileName();
            File archiveFile = new File(Constant.cloudBaseDirAlt + File.separator + zipFileName);
            File productDir = new File(Constant.cloudBaseDirAlt + File.separator + productDirName);
            if (productDir.exists()) {
                ImageStorageUtils.deleteRecursively(Constant.cloudBaseDirAlt + File.separator + productDirName);
            }

            if (archiveFile.exists()) {
                try {
                    ZipUtil.unzipFile(Constant.cloudBaseDirAlt + File.separator + zipFileName, Constant.cloudBaseDirAlt + File.separator + productDirName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                refresh();
            }
        }
    }

    /**
     * Builds the tree depth-first: each array element becomes a Category linked to its parent, and
     * a nested "children" array recurses. optString gives an empty string for a missing key, so
     * parsed string fields are never null.
     */
    private void parseChildren(JSONArray childrenJson, Category parent) throws JSONException {
        if (childrenJson == null)
            return;

        for (int i = 0; i < childrenJson.length(); i++) {
            JSONObject childObject = childrenJson.getJSONObject(i);
            Category child = new Category();
            child.setModelId(childObject.optString("modelId"));
            child.setType(childObject.optString("addType"));
            child.setFirm(childObject.optString("firm"));
            child.setProduct(childObject.optString("product"));
            child.setModel(childObject.optString("model"));
            child.setDesc(childObject.optString("desc"));
            child.setIcon(childObject.optString("icon"));
            child.setName(childObject.optString("name"));
            child.setParent(parent);

            if (!parent.hasChildren())
                parent.setChildren(new ArrayList<Category>());
            parent.addChild(child);

            if (childObject.has("children"))
                parseChildren(childObject.getJSONArray("children"), child);
        }
    }

    /**
     * 解析发布的子分类
     */
    private void parsePublishedChildren(JSONArray childrenJson, Category parent) throws JSONException {
        // A node is kept only when publishFlag is non-zero, and optInt gives 0 for a missing key,
        // so a dropped node loses its whole subtree. For flags 1, 0, 2 the first and third are
        // kept.
        if (childrenJson == null || !parent.isPublished())
            return;

        for (int i = 0; i < childrenJson.length(); i++) {
            JSONObject childObject = childrenJson.getJSONObject(i);
            if (childObject.optInt("publishFlag") != 0) {
                Category child = new Category();
                child.setModelId(childObject.optString("modelId"));
                child.setType(childObject.optString("addType"));
                child.setFirm(childObject.optString("firm"));
                child.setProduct(childObject.optString("product"));
                child.setModel(childObject.optString("model"));
                child.setDesc(childObject.optString("desc"));
                child.setIcon(childObject.optString("icon"));
                child.setName(childObject.optString("name"));
                child.setId(childObject.optString("id"));
                child.setPublishFlag(childObject.optInt("publishFlag"));
                child.setParent(parent);

                if (!parent.hasChildren())
                    parent.setChildren(new ArrayList<Category>());
                parent.addChild(child);

                if (childObject.has("children"))
                    parsePublishedChildren(childObject.getJSONArray("children"), child);
            }
        }
    }

    /**
     * The leaves are collected only while the list is empty, so the first call fixes its contents.
     */
    public List<Category> getFlatCategories() {
        if (flatCategories.isEmpty())
            collectLeaves(publishedCategory);
        return flatCategories;
    }

    /**
     * A node with a non-null children list adds its descendants but not itself, and a node with an
     * empty non-null list adds nothing.
     */
    private void collectLeaves(Category category) {
        if (category.getChildren() != null)
            for (Category c : category.getChildren()) {
                collectLeaves(c);
            }
        else
            flatCategories.add(category);
    }

    /**
     * Category转成JSON定义格式
     */
    public JSONObject categoryToJson(Category category) {
        // Null fields are written as empty strings so every key is present. If any put fails, the
        // error is logged and the partly filled object is returned.
        JSONObject object = new JSONObject();
        try {
            object.put("desc", category.getDesc() == null ? "" : category.getDesc());
            object.put("icon", category.getIcon() == null ? "" : category.getIcon());
            object.put("id", category.getId() == null ? "" : category.getId());
            object.put("name", category.getName() == null ? "" : category.getName());
            object.put("modelId", category.getModelId() == null ? "" : category.getModelId());
            object.put("addType", category.getType() == null ? "" : category.getType());
            object.put("firm", category.getFirm() == null ? "" : category.getFirm());
            object.put("product", category.getProduct() == null ? "" : category.getProduct());
            object.put("model", category.getModel() == null ? "" : category.getModel());
            object.put("publishFlag", category.getPublishFlag());
            if (category.hasChildren()) {
                JSONArray array = new JSONArray();
                for (Category child : category.getChildren()) {
                    JSONObject childObject = categoryToJson(child);
                    if (childObject != null)
                        array.put(childObject);
                }
                object.put("children", array);
            }
        } catch (Exception e) {
            LogUtils.logWarn(TAG, "categoryToJsonObject err: " + e.getMessage());
        }
        return object;
    }

    /**
     * Returns an empty array rather than null when the node has no children, so callers can
     * iterate the result directly.
     */
    public JSONArray categoryChildrenToJson(Category category) {
        JSONObject obj = categoryToJson(category);
        if (obj.has("children")) {
            return obj.optJSONArray("children");
        }
        return new JSONArray();
    }

    /**
     * Looks the code up in the full tree and loads the icon file named by the category from
     * products/<id>/images.
     */
    public Drawable getIconDrawable(String code, boolean flag) {
        if (downloading) {
            LogUtils.logInfo(TAG, "getIcon file downloading");
            return null;
        }

        Category category = findCategory(code, rootCategory, flag);
        if (category == null)
            return null;

        return ImageStorageUtils.loadCachedDrawable("products" + File.separator + productId + File.separator + "images", category.getIcon());
    }

    /**
     * Same lookup and path as getIconDrawable, but it does not check the downloading flag.
     */
    public Bitmap getIconBitmap(String code, boolean flag) {
        Category category = findCategory(code, rootCategory, flag);
        if (category == null) {
            return null;
        }
        return ImageStorageUtils.loadCachedBitmap("products" + File.separator + productId + File.separator + "images", category.getIcon());
    }

    /**
     * 产品目录与压缩包不一致时，将压缩包解压到产品目录
     */
    public boolean extractZip() {
        // Unzips only when isZipUpToDate reports a mismatch, and returns true only when unzipFile
        // returns without throwing; here the fallback id is AppConfig.appChannel.
        boolean extracted = false;
        if (!isZipUpToDate()) {
            if (productId == null) {
                productId = AppConfig.appChannel;
            }
            String zipsource = Constant.cloudBaseDirAlt + File.separator + zipFileName();
            try {
                ZipUtil.unzipFile(zipsource, Constant.cloudBaseDirAlt + File.separator + "products" + File.separator + productId);
                extracted = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return extracted;
    }


    /**
     * Synchronized on the instance so two callers cannot both pass the downloading check and start
     * two requests.
     */
    public synchronized void downloadCategoryZip() {
        LogUtils.logInfo(TAG, "getCategoryZip : " + downloading + "," + productId);
        if (downloading)
            return;
        if (TextUtils.isEmpty(productId))
            productId = Constant.cachedLabel;
        downloading = true;
        AccountDeviceRequests.queryWithCallback(productId, downloadCallback);
    }

    /**
     * On success it saves the archive, reinstalls and broadcasts, then clears the flag. A save
     * IOException clears the flag and skips the reinstall, and onFailed clears it and logs the raw
     * message with its parsed form.
     */
    private ICallback downloadCallback = new HttpCallback<FileDownload>() {
        @Override
        public void onSuccess(FileDownload zipData) {
            try {
                AccountDeviceRequests.saveDownloadFile(zipData, null, true, null);
                LogUtils.logDebug(TAG, "产品分类包下载成功.");
                reinstallFromZip();
                BroadcastHandler.sendMsg(2017);
                downloading = false;
            } catch (IOException e) {
                downloading = false;
                e.printStackTrace();
            }
        }

        @Override
        public void onFailed(String errMessage) {
            downloading = false;
            LogUtils.logWarn(TAG, "产品分类包下载失败 - " + errMessage + " - " + AccountDeviceRequests.parseErrorMessage(errMessage));
        }
    };

    /**
     * Returns the node itself when its modelId equals code, and null for a non-matching leaf.
     * Otherwise it searches with getChildByCode; with flag true, a match whose parent has a
     * non-null name is swapped for that parent. Example: leaf L under group G named X gives G; if
     * G's name is null it gives L.
     */
    private Category findCategory(String code, Category category, boolean flag) {
        if (code == null || category == null)
            return null;

        if (code.equals(category.getModelId()))
            return category;
        if (!category.hasChildren()) {
            if (productId == null)
                productId = Constant.cachedLabel;
            return null;
        }
        Category desCategory = category.getChildByCode(code, category);
        Category category1;
        if ((desCategory != null) && (desCategory.getParent() != null) && flag)
            if (desCategory.getParent().getName() != null)
                category1 = desCategory.getParent();
            else category1 = desCategory;
        else category1 = desCategory;
        return category1;
    }

    /**
     * 检测是否需要重新解压
     */
    private boolean isZipUpToDate() {
        // Up to date means the zip opens, its entry count including folders is at most the number
        // of local entries, and the JSON file exists. For 12 zip entries, 12 local entries plus
        // the JSON give true, while 11 give false; a corrupt or unreadable zip also gives false.
        String productDirName = "products" + File.separator + productId;
        String zipFileName = zipFileName();
        String productJsonFileName = productId + ".json";

        File zipFile = new File(Constant.cloudBaseDirAlt + File.separator + zipFileName);
        if (!zipFile.exists()) // 如果zip文件都没有，肯定需要重新解压
            return false;

        ZipFile archiveFile = null;
        try {
            archiveFile = new ZipFile(zipFile);
            long zipFileCount = archiveFile.size(); // 包含文件夹数量
            long fileCount = ImageStorageUtils.countEntries(new File(Constant.cloudBaseDirAlt + File.separator + productDirName), true); // 本地文件数量
            File file = new File(Constant.cloudBaseDirAlt + File.separator + productDirName + File.separator + productJsonFileName);
            LogUtils.logInfo(TAG, "checkProduct zipFileCount,fileCount,jsonFile.exists :" + zipFileCount + "," + fileCount + "," + file.exists());

            if (zipFileCount <= fileCount && file.exists()) { // zip中文件数量，包含文件夹数量
                return true;
            }
        } catch (ZipException ze) {
            LogUtils.logWarn(TAG, "zip文件已损坏，或不是zip文件");
        } catch (IOException ioe) {
            LogUtils.logWarn(TAG, "读取zip文件出错");
        } finally {
            // Closed in finally so the archive handle is released on both the early return and the
            // exception paths.
            if (archiveFile != null) {
                try {
                    archiveFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils.logWarn(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");
        return false;
    }

    /**
     * Rebuilds from disk when the full tree is empty before searching it by code.
     */
    public Category getCategoryByCode(String modelId) {
        if (!rootCategory.hasChildren())
            refresh();
        return rootCategory.getChildByCode(modelId, rootCategory);
    }


    /**
     * Does not refresh; it joins type, firm, product and model with no separator, so a, b, c, d
     * gives abcd.
     */
    public String getCategoryNameByCode(String modelId) {
        Category category = rootCategory.getChildByCode(modelId, rootCategory);
        if (category != null) {
            return category.getType() + category.getFirm() + category.getProduct() + category.getModel();
        } else
            return null;
    }

    /**
     * Same lazy refresh as getCategoryByCode, but it matches on model name.
     */
    public Category getCategoryByModel(String modelName) {
        if (!rootCategory.hasChildren())
            refresh();
        return rootCategory.getChildByModel(modelName, rootCategory);
    }

    /**
     * Does not refresh; it returns a new empty list when the tree has no children.
     */
    public List<Category> getAllCategories() {
        if (!rootCategory.hasChildren())
            return new ArrayList<>();
        return rootCategory.getAllChild(rootCategory);
    }

    public void setDownloading(boolean isDownloading) {
        downloading = isDownloading;
    }

    /**
     * Rebuilds the trees only after a successful extraction and only when the full tree is still
     * empty, so an already loaded tree is kept.
     */
    public void refreshIfExtracted() {
        if (extractZip()) {
            if (rootCategory != null && !rootCategory.hasChildren()) {
                refresh();
            }
        }
    }
}
