/*
 * Latest-version record filled by CheckLastVersionRequest, where fileUrl comes from the lowercase
 * JSON key fileurl.
 */
package com.selnolix.tvapp.network.data;

public class LastVersionData {

    public String createTime;
    public String filename;
    public String fileUrl;
    public int id;
    public int terminalType;
    public int updateForce;
    public String updateLog;
    public String version;




    /**
     * Meant for logging: string fields are wrapped in single quotes and int fields are not, and a
     * null string prints as 'null'.
     */
    @Override
    public String toString() {
        return "LastVersionData{" +
                "createTime='" + createTime + '\'' +
                ", filename='" + filename + '\'' +
                ", fileUrl='" + fileUrl + '\'' +
                ", id=" + id +
                ", terminalType=" + terminalType +
                ", updateForce=" + updateForce +
                ", updateLog='" + updateLog + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
