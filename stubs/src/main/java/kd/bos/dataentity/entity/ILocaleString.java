// Stand-in for the host platform: a text with values per language.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
