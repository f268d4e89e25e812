/*
 * Runs a progress-bar dialog that waits for OCR parsing of the invoice attachments on the parent
 * form, then fills the parent model and closes itself. registerListener hooks up the bar and
 * afterBindData starts it; after that, onProgress is called repeatedly. Each call asks
 * AttachmentOcrUtils how many of the pending tasks are finished. The page cache entry task_percent
 * is shared state: beforeClosed refuses to close while it holds 0 to 99, and the finishing path
 * writes 100 before closing.
 */
package kd.fi.er.formplugin.entryimport.process;

import java.text.ParseException;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.utils.AttachmentOcrUtils;

import org.apache.commons.lang3.StringUtils;

public class AttrProcessBarPlugin extends AbstractFormPlugin implements ProgresssListener {

    private static final String PROGRESSBAR = "progressbarap";

    public static final String TASK_PERCENT = "task_percent";
    public static final String TASK_ERROR = "task_error";

    private static final Log logger = LogFactory.getLog(AttrProcessBarPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = this.getView().getControl(PROGRESSBAR);
        bar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            ProgressBar bar = this.getView().getControl(PROGRESSBAR);
            // The bar is started only when the dialog has a parent view, because onProgress reads
            // the attachment entry from that parent and does nothing without one.
            bar.start();
        }
    }

    @Override
    public void onProgress(ProgressEvent event) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel model = parentView.getModel();
            IPageCache pageCache = this.getView().getPageCache();
            DynamicObjectCollection colls = model.getEntryEntity("invoiceattachinfo");
            // 未解析的附件taskid
            Set<String> taskids = colls.stream().filter(s -> s.getString("ocrstatus").equals("0")).map(s -> s.getString("taskid")).collect(Collectors.toSet());
            Map<String, Integer> map = AttachmentOcrUtils.isFinishParse(taskids);
            // 解析完成
            if (map.get("finished").equals(map.get("total"))) {
                for (String taskid : taskids) {
                    try {
                        AttachmentOcrUtils.parseAttachmentContent(taskid, model, "invoiceattachinfo"); // 解析
                    } catch (ParseException e) {
                        logger.error("parseException", e);
                    }
                }
                // 100 must be written before close. Otherwise a cached value below 100 would make
                // beforeClosed cancel the close.
                pageCache.put(TASK_PERCENT, "100");
                parentView.getActionResult(); // 拿到action的执行结果
                this.getView().close();
            } else {
                // One is subtracted from the finished count and the regex cuts off the decimals.
                // For example, 3 of 5 finished gives 2 / 5 * 100 = 40.0, shown as 40.
                String percent = String.valueOf(Math.max(0f, ((float)map.get("finished") - 1) / (float) map.get("total") * 100))
                        .replaceAll("\\.[0-9]*", "");
                Integer percentInt = Integer.valueOf(percent);
                event.setProgress(percentInt);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (inprocess(this.getView().getPageCache())) {
            e.setCancel(true);
        }
    }

    /**
     * 确认是否处于进度中
     *
     * @param pageCache -
     * @return true， 进度中， false， 未启动或已结束
     */
    public static boolean inprocess(IPageCache pageCache) {
        String percent = pageCache.get(TASK_PERCENT);
        if (StringUtils.isNotBlank(percent)) {
            Integer percentInt = Integer.valueOf(percent);
            // A value from 0 to 99 counts as in progress, while 100 or a blank entry does not.
            if (percentInt < 100 && percentInt >= 0) {
                return true;
            }
        }
        return false;
    }
}
