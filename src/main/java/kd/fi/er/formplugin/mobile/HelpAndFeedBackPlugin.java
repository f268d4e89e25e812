/*
 * Fills four optional HTML controls on the mobile help and feedback page with localized answer
 * text after data binding. Each text is wrapped in a grey 12px div, and any control missing from
 * the layout is skipped.
 */
package kd.fi.er.formplugin.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;

/**
 * 帮助和反馈界面
 *
 */
public class HelpAndFeedBackPlugin extends AbstractMobBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        // Controls are looked up by key and are null when the layout lacks them, hence the null
        // checks below.
        Html freAskedQuestions = this.getControl("html_freqquestion");
        Html freAskedQuestions1 = this.getControl("html_freqquestion1");
        Html hotQuestion = this.getControl("html_hotquestion");
        Html hotQuestion1 = this.getControl("html_hotquestion1");
        if(freAskedQuestions!=null){
            //您可以在底部菜单我的->银行卡管理添加收款信息，设置为默认收款后，报销单即可自动带出该收款信息。
            String msg= ResManager.loadKDString("您可以在底部菜单我的->银行卡管理添加收款信息，设置为默认收款后，报销单即可自动带出该收款信息。", "Help_FeedBack_01",
                    "fi-er-formplugin", new Object[0]);
            // The localized message is concatenated into the div's markup as is.
            String content = "<div style=\"font-family: PingFangSC-Regular;font-size: 12px;color: #999999;\"> "
                    +msg+"</div>";
            setContent(content, freAskedQuestions);
        }
        if(freAskedQuestions1!=null){
            //提交之后的报销单，点击右上方页签【审批详情】，您就可以查看到当前审批节点以及这张报销单已审批节点的审批详情。
            String msg= ResManager.loadKDString("提交之后的报销单，点击右上方页签【审批详情】，您就可以查看到当前审批节点以及这张报销单已审批节点的审批详情。", "Help_FeedBack_02",
                    "fi-er-formplugin", new Object[0]);
            String content = "<div style=\"font-family: PingFangSC-Regular;font-size: 12px;color: #999999;\">"
                    +msg+" </div>";
            setContent(content, freAskedQuestions1);
        }
        if(hotQuestion!=null){
            //打开需要打印的报销单，点击右上角【打印】按钮，选择模板及打印机之后，即可打印这张报销单。
            String msg= ResManager.loadKDString("打开需要打印的报销单，点击右上角【打印】按钮，选择模板及打印机之后，即可打印这张报销单。", "Help_FeedBack_03",
                    "fi-er-formplugin", new Object[0]);
            String content = "<div style=\"font-family: PingFangSC-Regular;font-size: 12px;color: #999999;\">"
                    +msg+" </div>";
            setContent(content, hotQuestion);
        }
        if(hotQuestion1!=null){
            //您可以点击底部菜单【商旅】，点击相应的商旅服务，例如酒店预订，选择您即将出差的出差申请单，跳转到商旅系统进行预订；您也可以在出差申请单列表，点击【预订】，选择服务之后到商旅系统进行预订。
            String msg= ResManager.loadKDString("您可以点击底部菜单【商旅】，点击相应的商旅服务，例如酒店预订，选择您即将出差的出差申请单，跳转到商旅系统进行预订；您也可以在出差申请单列表，点击【预订】，选择服务之后到商旅系统进行预订。", "Help_FeedBack_04",
                    "fi-er-formplugin", new Object[0]);
            String content = "<div style=\"font-family: PingFangSC-Regular;font-size: 12px;color: #999999;\">"
                    +msg+" </div>";
            setContent(content, hotQuestion1);
        }
    }
    /**
     * Single place where text reaches an Html control, through its setConent method.
     */
    private void setContent(String content,Html contol){
        contol.setConent(content);
    }
}
