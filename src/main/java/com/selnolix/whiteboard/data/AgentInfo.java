/*
 * Plain holder for an agent's name, contact text and URL.
 */
package com.selnolix.whiteboard.data;

public class AgentInfo {
    public String name;
    public String contacts;
    public String url;

    public AgentInfo() {
    }
}
