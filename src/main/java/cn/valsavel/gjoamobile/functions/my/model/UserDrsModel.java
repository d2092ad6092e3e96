/*
 * Serializable holder with no behavior: ids and names for group, object, project and user, plus
 * status, type and translation strings.
 */
package cn.valsavel.gjoamobile.functions.my.model;

import java.io.Serializable;

public class UserDrsModel implements Serializable {
    public String id;
    public String groupId;
    public String status;
    public String type;
    public String userId;
    public String objectId;
    public String projectId;
    public String groupName;
    public String objectName;
    public String translation;
}
