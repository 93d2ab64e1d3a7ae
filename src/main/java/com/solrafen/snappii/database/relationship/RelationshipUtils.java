package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the relationships declared between data sources. A relationship may be declared on the
 * parent, on the child or on both, so both sides are searched.
 */
public class RelationshipUtils {

    /**
     * The relationship between a child and a parent data source; one declared with the two the
     * other way round is taken when there is no exact one. Null when either is null or none links
     * them.
     */
    public static Relationship getCommonRelationship(DataSource child, DataSource parent) {
        if (child == null || parent == null) {
            return null;
        }
        Relationship reversed = null;
        for (Relationship relationship : collect(child, parent)) {
            if (relationship.getChildDataSourceId() == child.getId()
                    && relationship.getParentDataSourceId() == parent.getId()) {
                return relationship;
            }
            // Only the first reversed match is kept and the loop goes on, so an exact match later
            // in the list still wins over it.
            if (reversed == null && relationship.links(child.getId(), parent.getId())) {
                reversed = relationship;
            }
        }
        return reversed;
    }

    /**
     * Null when no config is loaded.
     */
    public static Relationship getCommonRelationship(int childDataSourceId, int parentDataSourceId) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return null;
        }
        return getCommonRelationship(config.getDataSourceById(childDataSourceId), config.getDataSourceById(parentDataSourceId));
    }

    /**
     * Relationships in which the data source is the parent; empty for null.
     */
    public static List<Relationship> getChildRelationships(DataSource parent) {
        List<Relationship> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        // The parent's own relationships go first, so when another data source declares the same
        // child, parent and type, the parent's copy is the one returned.
        List<Relationship> candidates = new ArrayList<>(parent.getRelationships());
        Config config = SnappiiApplication.getConfig();
        if (config != null && config.getDataSources() != null) {
            for (DataSource dataSource : config.getDataSources()) {
                // Compared by identity, because the parent's own list is already among the
                // candidates.
                if (dataSource != parent) {
                    candidates.addAll(dataSource.getRelationships());
                }
            }
        }
        for (Relationship relationship : candidates) {
            if (relationship.getParentDataSourceId() == parent.getId() && !containsSame(result, relationship)) {
                result.add(relationship);
            }
        }
        return result;
    }

    private static List<Relationship> collect(DataSource first, DataSource second) {
        // The child's list comes first and duplicates are kept, so the child's declarations are
        // searched before the parent's.
        List<Relationship> all = new ArrayList<>(first.getRelationships());
        all.addAll(second.getRelationships());
        return all;
    }

    /**
     * Two relationships count as the same when child, parent and type all match.
     */
    private static boolean containsSame(List<Relationship> list, Relationship relationship) {
        for (Relationship existing : list) {
            if (existing.getChildDataSourceId() == relationship.getChildDataSourceId()
                    && existing.getParentDataSourceId() == relationship.getParentDataSourceId()
                    && existing.getType() == relationship.getType()) {
                return true;
            }
        }
        return false;
    }
}
