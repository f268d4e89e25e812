/*
 * Adds tripentrysourceid and travelers to the source fields read from the trip request, after the
 * base query is built, so that later conversion steps can find each source entry and its
 * travelers.
 */
package kd.fi.er.formplugin.botp.tripbill;

import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 差旅申请下推插件
 *
 *
 */
public class TripreqbillToTripreimbursebillConverPlugin extends AbstractTripDefaultToReimburseConvertPlugin {
    private final static Log logger = LogFactory.getLog(TripreqbillToTripreimbursebillConverPlugin.class);

    /**
     * 出差申请单拉取附加字段
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);

        e.addSrcField("tripentrysourceid");
        e.addSrcField("travelers");

    }

}
