package kd.fi.er.formplugin.mobile;

import kd.bos.list.plugin.AbstractMobListPlugin;

/**
 * The base of the app's mobile list pages built on the mobile list template.
 */
public class BaseTemplateList extends AbstractMobListPlugin {
}
