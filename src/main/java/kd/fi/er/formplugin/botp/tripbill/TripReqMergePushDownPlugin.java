package kd.fi.er.formplugin.botp.tripbill;

import kd.fi.er.formplugin.botp.AbstractMergePushDownPlugin;

/**
 * 差旅费申请单合并下推插件
 */
public class TripReqMergePushDownPlugin extends AbstractMergePushDownPlugin {
}
