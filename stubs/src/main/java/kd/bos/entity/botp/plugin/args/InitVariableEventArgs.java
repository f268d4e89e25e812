// Stand-in for the host platform: a convert starts and its plugins may read its variables.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
