/*
 * Serializable holder for a map from string keys to lists of directory users, exposed only through
 * a plain getter and setter.
 */
package mimeno.wishingwell.entity;

import collaboration.infrastructure.directory.models.DirectoryUser;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ApproveEntity implements Serializable {

    private Map<String, List<DirectoryUser>> map;

    public Map<String, List<DirectoryUser>> getMap() {
        return map;
    }

    public void setMap(Map<String, List<DirectoryUser>> map) {
        this.map = map;
    }
}
