/*
 * Answers content directory Browse requests from the nodes in MediaNodeRegistry and leaves Search
 * to the base service. Browse looks up the object id and returns one of three results as DIDL. An
 * item node returns the item alone, METADATA returns the container's own metadata, and any other
 * flag returns the container's child containers followed by its items. Any failure is wrapped as a
 * CANNOT_PROCESS error.
 */
package com.lge.media.musicflow.upnp;

import java.util.List;

import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

/**
 * Content directory service that browses the nodes registered in {@link MediaNodeRegistry}.
 */
public class MusicContentDirectory extends AbstractContentDirectoryService {

	public MusicContentDirectory() {
		super();
	}

	@Override
	public BrowseResult browse(final String objectID, final BrowseFlag browseFlag, final String filter,
			final long firstResult, final long maxResults, final SortCriterion[] orderBy)
			throws ContentDirectoryException {
		try {
			final DIDLContent didl = new DIDLContent();
			// Retrieve the MediaNode associated with the given objectID
			final MediaNode node = MediaNodeRegistry.find(objectID);

			if (node == null) {
				// Return an empty result when the item is not found
				return new BrowseResult("", 0, 0);
			}
			// Item nodes return just the item, whatever the browse flag is.
			if (node.isItem()) {
				// If the MediaNode is an item then create a DIDL containing
				// only the item
				didl.addItem(node.getItem());
				return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
			}

			if (browseFlag == BrowseFlag.METADATA) {
				// Create a DIDL containing container metadata
				didl.addContainer(node.getContainer());
				return new BrowseResult(new DIDLParser().generate(didl), 1, 1);
			}

			// DIRECT_CHILDREN
			for (final Container container : node.getContainer().getContainers()) {
				// A maxResults of 0 means no limit. Child containers are always taken from the
				// start of the list.
				if (0 < maxResults && maxResults <= didl.getContainers().size()) {
					break;
				}

				didl.addContainer(container);
			}

			// Prepare the library items
			List<org.jupnp.support.model.item.Item> items = node
					.getContainer().getItems();
			// firstResult offsets only the item list, and the limit counts containers and items
			// together. For example, maxResults 3 with two child containers and firstResult 1 adds
			// both containers and then only item 1.
			for (int index = (int) firstResult; index < items
					.size(); index++) {
				if (0 < maxResults
						&& maxResults <= didl.getContainers().size()
								+ didl.getItems().size()) {
					break;
				}
				org.jupnp.support.model.item.Item musicItem = items
						.get(index);
				// Null entries are skipped without counting toward the limit.
				if (musicItem != null) {
					didl.addItem(musicItem);
				}
			}

			// The returned count is what this page holds. The total comes from the container's
			// stored child count, not from the lists above.
			return new BrowseResult(new DIDLParser().generate(didl),
					didl.getContainers().size() + didl.getItems().size(),
					node.getContainer().getChildCount());
		} catch (final Exception ex) {
			throw new ContentDirectoryException(
					ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
		}
	}

	@Override
	public BrowseResult search(final String containerId,
			final String searchCriteria, final String filter, final long firstResult,
			final long maxResults, final SortCriterion[] orderBy)
			throws ContentDirectoryException {
		return super.search(containerId, searchCriteria, filter, firstResult,
				maxResults, orderBy);
	}
}
