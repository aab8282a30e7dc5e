/*
 * Removes the image named in the task properties in a single pass. init builds the client. A
 * missing name returns a running result without setting isDone. Without the force flag, the remove
 * command runs directly. With it, the image id is looked up first; after the forced remove, the
 * dangling images are searched for that id, and finding it raises DockerPluginException. An image
 * that Docker reports as not found becomes a failure result.
 */
package com.ca.cdd.docker.emulator.model.states;

import com.ca.cdd.docker.exceptions.DockerPluginException;
import com.ca.cdd.docker.utils.DockerClientUtils;
import com.ca.cdd.docker.utils.Utils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.ExternalTaskResult;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.model.Image;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveImageState extends DockerPluginState {

    private static final Logger logger = LoggerFactory.getLogger(RemoveImageState.class);

    @Override
    public void init(ExternalTaskInputs externalTaskInputs) {
        super.init(externalTaskInputs);
        this.client = DockerClientUtils.buildClient(this.endPointProperties);
    }

    @Override
    public ExternalTaskResult exec() {
        String image = this.taskProperties.get("image");
        // Boolean.valueOf is true only for the text true, in any case, so a missing or other value
        // means no force.
        boolean removeImageForcefully = Boolean.valueOf(this.taskProperties.get("removeImageForcefully"));
        ExternalTaskResult externalTaskResult = Utils.generalRunningResult(this.executionContext);

        if(StringUtils.isEmpty(image)) {
            logger.info("Image '{}' cannot be null/empty",image);
            return externalTaskResult;
        }
        logger.info("Trying to remove Image '{}' ,Use Force?:{}",image, removeImageForcefully);

        try {
            if(removeImageForcefully) {
                removeImageWithForce(image);
            } else {
            	client.removeImageCmd(image).withForce(removeImageForcefully).exec();
            }
            logger.info("Image '{}' removed Successfully",image);
            this.isDone = true;

        } catch (NotFoundException e) {
            logger.info("Image '{}' not found",image);
            return ExternalTaskResult.createResponseForFailure("Failed to remove image", "Image '" + image + "' Not Exists.");
        }

        return externalTaskResult;
    }

    private void removeImageWithForce(String image) {
        Optional<Image> img = findImageByName(image);
        String imageID = null;
        // No id is kept when no listed image has the exact name among its repo tags, and the check
        // after removal is then skipped.
        if(img.isPresent()) {
            imageID = img.get().getId();
        }
    	client.removeImageCmd(image).withForce(true).exec();
    	if(null != imageID) {
	        // Finding the old id among dangling images after the forced remove means the image
	        // itself was not deleted, which is reported as an error.
	        Optional<Image> matchImage = findImageAfterRemoval(imageID);
	        if (matchImage.isPresent()) {
                String errorMsg = String.format("Unable to delete image :%s ,with ID: %s may be in use by one or more containers", image,imageID);
                logger.error(errorMsg);
	            throw new DockerPluginException(errorMsg);
	        }
    	}
    }

    public static String message() {
        return "Removing Image";
    }
    
    private  Optional<Image>  findImageByName(String image) {

        // The stream keeps only images whose repo tags list the exact given name; images with null
        // tags never match.
        List<Image> images = client.listImagesCmd().withImageNameFilter(image).exec();
        return images.stream()
      	      .filter(img -> {
      	    	  	boolean foundMatch = false;
      				if(img.getRepoTags() != null) {
      	            	foundMatch = Arrays.asList(img.getRepoTags()).contains(image);
      	          }
  	             return foundMatch;

      	      })
      	      .findFirst();
    }
    
    private  Optional<Image>  findImageAfterRemoval(String imageId) {

        // Lists only dangling images and matches them by exact id; an image with a null id never
        // matches.
        List<Image> images = client.listImagesCmd().withDanglingFilter(true).exec();
        return images.stream()
      	      .filter(img -> {
      	    	boolean foundMatch = false;
      	    	  if(img.getId() != null) {
                      if(img.getId().equals(imageId))
                      	foundMatch = true;
      	    	  }
    	             return foundMatch;

      	      })
      	      .findFirst();
    }    
}
