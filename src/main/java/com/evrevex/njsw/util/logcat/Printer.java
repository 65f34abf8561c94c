package com.evrevex.njsw.util.logcat;

/**
 * Logging facade whose print methods take a format string plus arguments. t returns a Printer, so
 * a tag and level can be chained into one call, such as t("Net", 2).d(...). init returns the
 * Settings to configure, and clear resets that configuration.
 */
public interface Printer {
    /**
     * 初始化
     *
     * @param tag
     * @return Settings
     */
    public Settings init(String tag);

    /**
     * 获取设置信息
     *
     * @return Settings
     */
    public Settings getSettings();

    /**
     * 打印错误信息
     *
     * @param e      Throwable
     * @param format String
     * @param args   Object...
     */
    public void e(Throwable e, String format, Object... args);

    /**
     * 打印错误信息
     *
     * @param format String
     * @param args   Object...
     */
    public void e(String format, Object... args);

    /**
     * 打印警告信息
     *
     * @param format String
     * @param args   Object...
     */
    public void w(String format, Object... args);

    /**
     * 打印详述信息
     *
     * @param format String
     * @param args   Object...
     */
    public void v(String format, Object... args);

    /**
     * 打印信息
     *
     * @param format String
     * @param args   Object...
     */
    public void i(String format, Object... args);

    /**
     * 打印调试信息
     *
     * @param format String
     * @param args   Object...
     */
    public void d(String format, Object... args);

    /**
     * 打印严重错误信息
     *
     * @param format String
     * @param args   Object...
     */
    public void wtf(String format, Object... args);

    /**
     * 打印Json格式信息
     *
     * @param json String
     */
    public void json(String json);

    /**
     * 打印xml格式信息
     *
     * @param xml String
     */
    public void xml(String xml);

    /**
     * 设置标签
     *
     * @param tag     String
     * @param level   int
     * @return Printer
     */
    public Printer t(String tag, int level);

    /**
     * 清除配置
     */
    public void clear();
}
