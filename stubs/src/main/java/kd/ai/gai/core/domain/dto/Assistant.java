// Stand-in for the host platform (AI platform): an assistant's settings.
package kd.ai.gai.core.domain.dto;

public class Assistant {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
