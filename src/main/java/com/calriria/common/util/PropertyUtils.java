package com.calriria.common.util;

import com.calriria.common.Constants;
import com.calriria.common.OrderProperties;

import grails.core.GrailsApplication;
import grails.util.Holders;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ResourceUtils;

/**
 * 属性操作类
 *
 */
public class PropertyUtils {
    /**
     * 获取属性
     *
     * @param filePath 属性文件路径
     * @return 属性Map
     * @throws IOException
     */
    public static Map<String, String> get(String filePath) throws IOException {
        return get(new File(filePath));
    }

    /**
     * 获取属性
     *
     * @param propFile 属性文件对象
     * @return 属性Map
     * @throws IOException
     */
    public static Map<String, String> get(File propFile) throws IOException {
        return _get(propFile);
    }

    /**
     * 获取属性
     *
     * @param filePath 属性文件路径
     * @param key      键
     * @return 键值
     * @throws IOException
     */
    public static String get(String filePath, String key) throws IOException {
        Map<String, String> propMap = get(filePath);
        if (propMap != null) {
            return propMap.get(key);
        } else {
            return null;
        }
    }

    /**
     * 获取属性
     *
     * @param propFile 属性文件对象
     * @param key      键
     * @return 键值
     * @throws IOException
     */
    public static String get(File propFile, String key) throws IOException {
        Map<String, String> propMap = get(propFile);
        if (propMap != null) {
            return propMap.get(key);
        } else {
            return null;
        }
    }

    /**
     * 获取属性
     *
     * @param propFile 属性文件对象
     * @return 属性Map
     * @throws IOException
     */
    private static Map<String, String> _get(File propFile) throws IOException {
        // The stream is opened only after the file checks pass, so a missing path, a directory or
        // a null file returns null without an IOException.
        FileInputStream is = null;
        if (propFile != null && propFile.exists() && propFile.isFile()) {
            is = new FileInputStream(propFile);
            return _get(is);
        } else {
            return null;
        }
    }

    /**
     * 获取属性
     *
     * @param is 属性文件输入流
     * @return 属性Map
     * @throws IOException
     */
    private static Map<String, String> _get(InputStream is) throws IOException {
        // An empty properties file gives null, not an empty map, so callers see the same result
        // for an empty file as for a missing one.
        if (is != null) {
            // OrderProperties is used so that the LinkedHashMap below can keep keys in the order
            // that OrderProperties iterates them.
            Properties prop = new OrderProperties();
            prop.load(is);
            if (!prop.isEmpty()) {
                Map<String, String> m = new LinkedHashMap<String, String>();
                for (Object o : prop.keySet()) {
                    m.put(o.toString(), prop.getProperty(o.toString()));
                }
                // The stream is closed here only on the non-empty path; the line after the block
                // closes it on the empty path.
                is.close();
                return m;
            }
        }
        if (is != null) is.close();
        return null;
    }

    /**
     * 获取默认属性
     *
     * @return 属性Map
     * @throws IOException
     */
    public static Map<String, String> getDefault() throws IOException {
        return _get(getDefaultFile());
    }

    /**
     * 获取默认属性值
     *
     * @param key 键
     * @return 属性值
     * @throws IOException
     */
    public static String getDefault(String key) throws IOException {
        Map<String, String> propMap = getDefault();
        if (propMap != null) {
            return propMap.get(key);
        } else {
            return null;
        }
    }

    /**
     * 设置属性
     *
     * @param filePath 属性文件路径
     * @param key      键
     * @param value    值
     * @throws IOException
     */
    public static boolean put(String filePath, String key, String value) throws IOException {
        return put(new File(filePath), key, value);
    }

    /**
     * 设置属性
     *
     * @param propFile 属性文件对象
     * @param key      键
     * @param value    值
     * @throws IOException
     */
    public static boolean put(File propFile, String key, String value) throws IOException {
        return _put(propFile, key, value);
    }

    /**
     * 设置属性
     *
     * @param propFile 属性文件对象
     * @param key      键
     * @param value    值
     * @throws IOException
     */
    private static boolean _put(File propFile, String key, String value) throws IOException {
        // Returns false without creating anything when the file is missing, so put cannot make a
        // new properties file.
        if (propFile != null && propFile.exists() && propFile.isFile()) {
            Properties prop = new OrderProperties();
            FileInputStream is = new FileInputStream(propFile);
            // All existing entries are loaded first so that rewriting the file keeps every other
            // key and changes only the one given.
            prop.load(is);
            prop.setProperty(key, value);
            // Opening the output stream truncates the file, which is why the load above has to
            // finish before this line.
            FileOutputStream os = new FileOutputStream(propFile);
            prop.store(os, null);
            is.close();
            os.flush();
            os.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置属性
     *
     * @param propFile 属性文件对象
     * @param map      属性Map
     * @throws IOException
     */
    private static boolean _put(File propFile, Map<?, ?> map) throws IOException {
        // This overload does not load the file first, so every key not in the map is lost when the
        // file is rewritten.
        if (propFile != null && propFile.exists() && propFile.isFile()) {
            Properties prop = new OrderProperties();
            prop.putAll(map);
            FileOutputStream os = new FileOutputStream(propFile);
            prop.store(os, null);
            os.flush();
            os.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取默认属性文件对象
     *
     * @return 属性文件对象
     * @throws IOException
     */
    private static File getDefaultFile() throws IOException {
        File defaultFile = null;
        // In Grails mode the file name comes from the "properties" config entry; in any other mode
        // the classpath resource pro.properties is used.
        if (Constants.GRAILS.equals(Constants.SYSTEM_TYPE)) {
            // 获取属性文件名称
            GrailsApplication application = Holders.getGrailsApplication();
            String properties = null;
            if (application != null && application.getConfig() != null) {
                properties = application.getConfig().getProperty("properties");
            }
            if (StringUtils.isNotEmpty(properties)) {
                // The file is first looked up under WEB-INF/classes in the deployed application.
                try {
                    defaultFile = application.getParentContext().getResource("WEB-INF/classes/" + properties).getFile();
                } catch (FileNotFoundException e) {
                }

                // If that lookup finds no file or gives nothing usable, the path falls back to
                // grails-app/conf under the working directory.
                if (defaultFile == null || !defaultFile.exists() || !defaultFile.isFile()) {
                    defaultFile = new File(System.getProperty("user.dir") + "/grails-app/conf/" + properties); // 开发环境下属性文件的路径
                }
            }
        } else {
            URL u = PropertyUtils.class.getClassLoader().getResource("pro.properties");
            if (u != null && ResourceUtils.URL_PROTOCOL_FILE.equals(u.getProtocol())) {
                defaultFile = ResourceUtils.getFile(u);
            }
        }

        // 判断文件是否存在
        if (defaultFile != null && defaultFile.exists() && defaultFile.isFile()) {
            return defaultFile;
        } else {
            return null;
        }
    }

    /**
     * 设置默认属性
     *
     * @param key   键
     * @param value 值
     * @throws IOException
     */
    public static boolean putDefault(String key, String value) throws IOException {
        return _put(getDefaultFile(), key, value);
    }

    /**
     * 设置默认属性
     *
     * @param map 属性Map
     * @throws IOException
     */
    public static boolean putDefault(Map<?, ?> map) throws IOException {
        return _put(getDefaultFile(), map);
    }
}
