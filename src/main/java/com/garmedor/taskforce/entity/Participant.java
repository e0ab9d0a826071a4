package com.garmedor.taskforce.entity;

import android.common.Guid;

import java.util.ArrayList;
import java.util.List;

/**
 * Owners and assignees, by user id: the people a search of the user's tasks is narrowed to, or the
 * people found in them.
 */
public class Participant {
	public List<Guid> ownerUserIds = new ArrayList<Guid>();
	public List<Guid> assigneeUserIds = new ArrayList<Guid>();
}
