/*
 * Runs the configured v2 import plugins for a bill, one per entry, in list order. With a view,
 * each plugin must already be among the view's plugins, matched by its simple class name. Without
 * a view, it loads a full add view for the bill, creates any plugin not found there by reflection
 * and attaches that view to it. Each plugin is then started through executeProcess or through a
 * configured method that takes a QuickReimEvent, depending on its invoke type.
 */
package kd.fi.er.formplugin.invoicecloud.unified;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.service.QuickReimEvent;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

public class V2ExecutorAdapter implements InvoiceImportExecutor {

    private static final Log logger = LogFactory.getLog(V2ExecutorAdapter.class);

    /**
     * Invoke type codes; only "1" selects the named-method path, and any other value, including
     * null, is treated as import.
     */
    private static final String INVOKE_TYPE_IMPORT = "0";
    private static final String INVOKE_TYPE_PROCESS = "1";

    /**
     * Kept by reference; its order is the order plugins run in, and the first failure stops the
     * rest after earlier plugins have already run.
     */
    private final List<ImportConfigEntry> configEntries;
    private final String entityId;

    /**
     * Rejects a null or empty list and a null or empty bill id, so execute can rely on both.
     */
    public V2ExecutorAdapter(List<ImportConfigEntry> configEntries, String entityId) {
        if (configEntries == null || configEntries.isEmpty()) {
            throw new IllegalArgumentException("configEntries must not be null or empty");
        }
        if (entityId == null || entityId.isEmpty()) {
            throw new IllegalArgumentException("entityId must not be null or empty");
        }
        this.configEntries = configEntries;
        this.entityId = entityId;
    }

    @Override
    public void execute(IFormView view, List<InvoiceVO> invoiceVOs) {
        if (view != null) {
            executeWithView(view, invoiceVOs);
        } else {
            executeWithoutView(invoiceVOs);
        }
    }

    @Override
    public String getVersion() {
        return "0";
    }

    private void executeWithView(IFormView view, List<InvoiceVO> invoiceVOs) {
        // If the view offers no plugin proxy, findPlugin returns null and the first entry fails at
        // once.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) view.getService(FormViewPluginProxy.class);

        for (ImportConfigEntry entry : configEntries) {
            String simpleClassName = extractSimpleClassName(entry.getPluginClassName());
            IFormPlugin targetPlugin = findPlugin(pluginProxy, simpleClassName);

            if (targetPlugin == null) {
                // 插件未在视图插件列表中，直接报错
                logger.error("V2ExecutorAdapter: plugin not found in view plugin list, keyword={}",
                        simpleClassName);
                throw new IllegalStateException(
                        "V2ExecutorAdapter: plugin not found in view plugin list, keyword="
                                + simpleClassName);
            }

            invokePlugin(targetPlugin, entry, invoiceVOs);
        }
    }

    private void executeWithoutView(List<InvoiceVO> invoiceVOs) {
        // 无法获取 view 时走全量加载 + 动态创建插件分支
        IFormView fullView = ErAIUtils.getAddView(entityId);
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) fullView.getService(FormViewPluginProxy.class);

        for (ImportConfigEntry entry : configEntries) {
            String simpleClassName = extractSimpleClassName(entry.getPluginClassName());
            IFormPlugin targetPlugin = findPlugin(pluginProxy, simpleClassName);

            if (targetPlugin != null) {
                invokePlugin(targetPlugin, entry, invoiceVOs);
            } else {
                // Only on this no-view path is a plugin missing from the view created rather than
                // reported as an error.
                AbstractImportInvoicePlugin plugin =
                        createPluginByReflection(entry.getPluginClassName());
                plugin.setViewNoModelListener(fullView);
                invokePlugin(plugin, entry, invoiceVOs);
            }
        }
    }

    private void invokePlugin(IFormPlugin plugin, ImportConfigEntry entry,
                              List<InvoiceVO> invoiceVOs) {
        String invokeType = entry.getInvokeType();

        // Type "1" needs a method name and goes through reflection; any other type casts the
        // plugin to AbstractImportInvoicePlugin, so a matched plugin of another class fails with
        // ClassCastException.
        if (INVOKE_TYPE_PROCESS.equals(invokeType)) {
            String methodName = entry.getInvokeMethod();
            if (methodName == null || methodName.isEmpty()) {
                logger.error("V2ExecutorAdapter: invokeMethod is empty for process type plugin, class={}",
                        entry.getPluginClassName());
                throw new IllegalStateException(
                        "V2ExecutorAdapter: invokeMethod is empty for process type plugin, class="
                                + entry.getPluginClassName());
            }
            invokeMethodByReflection(plugin, entry, invoiceVOs);
        } else {
            ((AbstractImportInvoicePlugin) plugin).executeProcess(invoiceVOs);
        }
    }

    private void invokeMethodByReflection(IFormPlugin plugin, ImportConfigEntry entry,
                                          List<InvoiceVO> invoiceVOs) {
        String methodName = entry.getInvokeMethod();
        try {
            // getMethod finds only public methods, inherited ones included, whose single parameter
            // is a QuickReimEvent; the event carries the entry's click sign.
            Method method =
                    plugin.getClass().getMethod(methodName, QuickReimEvent.class);

            QuickReimEvent event = new QuickReimEvent(entry.getInvoiceClickSign());

            method.invoke(plugin, event);
        } catch (NoSuchMethodException e) {
            logger.error("V2ExecutorAdapter: method not found: {} on {}",
                    methodName, plugin.getClass().getName(), e);
            throw new IllegalStateException(
                    "V2ExecutorAdapter: method not found: " + methodName
                            + " on " + plugin.getClass().getName(), e);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so that a runtime exception from the plugin reaches
            // the caller unchanged; checked causes are wrapped in IllegalStateException.
            Throwable cause = e.getCause();
            logger.error("V2ExecutorAdapter: method {} threw exception on {}",
                    methodName, plugin.getClass().getName(), cause);
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(
                    "V2ExecutorAdapter: method " + methodName
                            + " threw exception on " + plugin.getClass().getName(), cause);
        } catch (IllegalAccessException e) {
            logger.error("V2ExecutorAdapter: cannot access method: {} on {}",
                    methodName, plugin.getClass().getName(), e);
            throw new IllegalStateException(
                    "V2ExecutorAdapter: cannot access method: " + methodName
                            + " on " + plugin.getClass().getName(), e);
        }
    }

    /**
     * Returns the first plugin, in proxy order, whose name contains the keyword; because this is a
     * substring match, the keyword ImportPlugin also matches a plugin named MyImportPlugin.
     */
    private IFormPlugin findPlugin(FormViewPluginProxy pluginProxy, String keyword) {
        if (pluginProxy == null) {
            return null;
        }
        for (IFormPlugin plugin : pluginProxy.getPlugIns()) {
            if (plugin.getPluginName().contains(keyword)) {
                return plugin;
            }
        }
        return null;
    }

    private AbstractImportInvoicePlugin createPluginByReflection(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // The cast sits inside the try, so a class that is not an AbstractImportInvoicePlugin
            // also ends as an IllegalStateException.
            return (AbstractImportInvoicePlugin) clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(
                    "V2ExecutorAdapter: plugin class not found: " + className, e);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "V2ExecutorAdapter: failed to instantiate plugin: " + className, e);
        }
    }

    /**
     * 从全限定类名中提取简单类名作为关键词，用于在 pluginProxy.getPlugIns() 中按插件名匹配。
     */
    private String extractSimpleClassName(String fullClassName) {
        // Example: a.b.Foo gives Foo, Foo stays Foo, and a string with a trailing dot, such as
        // a.b., is returned whole.
        int lastDot = fullClassName.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < fullClassName.length() - 1) {
            return fullClassName.substring(lastDot + 1);
        }
        return fullClassName;
    }
}
