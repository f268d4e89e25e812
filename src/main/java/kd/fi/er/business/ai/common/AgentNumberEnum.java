package kd.fi.er.business.ai.common;

/**
 * The agents of the travel assistant that recommend a part of a trip (the entries of a recommended plan,
 * er_agent_recommendplan), each with the agent that books what it recommended.
 */
public enum AgentNumberEnum {
    PLANE("plane", "plane_book"),
    TRAIN("train", "train_book"),
    HOTEL("hotel", "hotel_book"),
    CAR("car", "car_book");

    private final String number;
    private final String book;

    AgentNumberEnum(String number, String book) {
        this.number = number;
        this.book = book;
    }

    /** The number of the agent that books this agent's recommendation. */
    public String getBook() {
        return book;
    }

    /** The agent of a number, or null when the number is no recommending agent. */
    public static AgentNumberEnum getAgentNumberEnum(String number) {
        for (AgentNumberEnum agent : values()) {
            if (agent.number.equals(number)) {
                return agent;
            }
        }
        return null;
    }
}
