/*
 * Node of a tree of PoiConfig objects, where each node wraps one config, links to its parent and
 * holds child nodes and list-source configs, both keyed by the config's unique id. The tree is
 * wired from inside the package through setFather, addChild and addListSource; other code reads
 * it. A node with no parent counts as the root.
 */
package net.fennetro.genui;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class PoiConfigNode {
	
	private final PoiConfig poiConfig;
	
	private PoiConfigNode father;

	/**
	 * Keyed by each child's unique id, so adding a second child with the same id replaces the
	 * first; iteration order is not defined.
	 */
	private Map<String, PoiConfigNode> children = new HashMap<String, PoiConfigNode>();
	
	private Map<String, PoiConfig> listSources = new HashMap<String, PoiConfig>();

	
	public PoiConfigNode(PoiConfig poiConfig) {
		this.poiConfig = poiConfig;
	}
	

	public String getPoiUniqueId() {
		return poiConfig.getPoiUniqueId();
	}
	
	public PoiConfig getPoiConfig() {
		return poiConfig;
	}

	public boolean isRootNode() {
		return father == null; }

	public boolean hasFather() {
		return father != null; }
	
	public PoiConfigNode getFather() {
		return father; }
	
	/**
	 * Only sets this link; addChild does not call it, so the caller must set both directions.
	 */
	void setFather(PoiConfigNode father) {
		this.father = father; }
	
	public boolean hasChildren() {
		return children.size() > 0; }
	
	public PoiConfigNode[] getChildrenArr() {
		return children.values().toArray(new PoiConfigNode[children.size()]); }

	public Collection<PoiConfigNode> getChildren() {
		return children.values(); }
	
	/**
	 * The lookup key must be the unique id that addChild used, not some other title.
	 */
	public PoiConfigNode getChild(String poiUniqueTitle) {
		return children.get(poiUniqueTitle); }
	
	void addChild(PoiConfigNode child) {
		this.children.put(child.getPoiConfig().getPoiUniqueId(), child); }
	 
	public boolean hasListSources() {
		return listSources.size() > 0; }
	
	public PoiConfig[] getListSourcesArr() {
		return listSources.values().toArray(new PoiConfig[listSources.size()]); }

	public Collection<PoiConfig> getListSources() {
		return listSources.values(); }
	
	public PoiConfig getListSource(String poiUniqueTitle) {
		return listSources.get(poiUniqueTitle); }
	
	/**
	 * Keyed like the children, so a list source with a repeated id replaces the earlier one.
	 */
	void addListSource(PoiConfig poiListSource) {
		this.listSources.put(poiListSource.getPoiUniqueId(), poiListSource); }

	@Override
	public String toString() {
		return poiConfig.toString(); }

}
