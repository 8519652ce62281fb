// Stand-in for the workflow engine: written from what the units call.
package com.toolsonair.core.workflow.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** An insertion-ordered map from keys to values; values may be Structures and lists again. */
public class Structure implements Serializable {
	private static final long serialVersionUID = 1L;
	private final LinkedHashMap<String, Object> members = new LinkedHashMap<>();

	/** Sets the member and returns its previous value. */
	public Object addMember(String _key, Object _value) {
		return members.put(_key, _value);
	}

	/**
	 * With replace false, a key already present gathers the values in a list: the old value and
	 * the new one, then each later one appended.
	 */
	@SuppressWarnings("unchecked")
	public Object addMember(String _key, Object _value, boolean _replace) {
		if (_replace || !members.containsKey(_key)) return members.put(_key, _value);
		Object old = members.get(_key);
		if (old instanceof ArrayList) {
			((ArrayList<Object>) old).add(_value);
		} else {
			ArrayList<Object> list = new ArrayList<>();
			list.add(old);
			list.add(_value);
			members.put(_key, list);
		}
		return old;
	}

	public Object getMemberWithKey(String _key) {
		return members.get(_key);
	}

	/** Follows the keys down through nested Structures; null where a key is missing. */
	public Object getMemberWithKey(String[] _keyChain) {
		Object o = this;
		for (String key : _keyChain) {
			if (!(o instanceof Structure)) return null;
			o = ((Structure) o).members.get(key);
		}
		return o;
	}

	public String getKeyAtIndex(int _index) {
		return new ArrayList<>(members.keySet()).get(_index);
	}

	public Object getMemberAtIndex(int _index) {
		return new ArrayList<>(members.values()).get(_index);
	}

	public int size() {
		return members.size();
	}

	public int getMemberCount() {
		return members.size();
	}

	public Set<String> keySet() {
		return members.keySet();
	}

	public Collection<Object> values() {
		return members.values();
	}

	public boolean containsKey(String _key) {
		return members.containsKey(_key);
	}

	public boolean hasMember(Object _value) {
		for (Object v : members.values()) {
			if (v == _value) return true;
		}
		return false;
	}

	public void removeMember(String _key) {
		members.remove(_key);
	}

	public void clear() {
		members.clear();
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}

	public void copyFrom(Structure _other) {
		members.putAll(_other.members);
	}

	/** Copies with nested Structures and lists copied too. */
	public void copyFromDeep(Structure _other) {
		_other.members.forEach((k, v) -> members.put(k, deepCopy(v)));
	}

	/** Copies the members of every level into this one level; nested Structures are walked, not kept. */
	public void copyFromDeepFlat(Structure _other) {
		_other.members.forEach((k, v) -> {
			if (v instanceof Structure) copyFromDeepFlat((Structure) v);
			else members.put(k, deepCopy(v));
		});
	}

	/** The number of members at every depth, nested Structures walked rather than counted. */
	public int deepFlatSize() {
		int n = 0;
		for (Object v : members.values()) n += v instanceof Structure ? ((Structure) v).deepFlatSize() : 1;
		return n;
	}

	private static Object deepCopy(Object _v) {
		if (_v instanceof Structure) {
			Structure s = new Structure();
			s.copyFromDeep((Structure) _v);
			return s;
		}
		if (_v instanceof List) {
			ArrayList<Object> l = new ArrayList<>();
			for (Object o : (List<?>) _v) l.add(deepCopy(o));
			return l;
		}
		return _v;
	}

	/** True when both hold the same keys in the same order with equal values, nested ones compared alike. */
	public boolean compare(Structure _other) {
		return _other != null && toMap().equals(_other.toMap()) && new ArrayList<>(keySet()).equals(new ArrayList<>(_other.keySet()));
	}

	/** A plain map view, nested Structures turned into maps, for serialising. */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<>();
		members.forEach((k, v) -> map.put(k, plain(v)));
		return map;
	}

	private static Object plain(Object _v) {
		if (_v instanceof Structure) return ((Structure) _v).toMap();
		if (_v instanceof List) {
			List<Object> l = new ArrayList<>();
			for (Object o : (List<?>) _v) l.add(plain(o));
			return l;
		}
		return _v;
	}

	@Override
	public String toString() {
		return Objects.toString(toMap());
	}
}
