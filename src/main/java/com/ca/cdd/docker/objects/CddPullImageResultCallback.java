/*
 * Reports the progress of one image pull into a shared map keyed by execution id, so other code
 * can poll the status. onStart writes PULLING and onComplete writes DONE. A NotFound or
 * Unauthorized error falls back to a local inspect of the image and writes DONE if the image is
 * found, FAILED if not. Any other error writes FAILED. The callback closes the Docker client on
 * completion and on error, so the client passed in is not usable afterwards.
 */
package com.ca.cdd.docker.objects;

import com.ca.cdd.docker.emulator.model.states.PullState;
import com.ca.cdd.docker.emulator.model.states.PullStatus;
import com.ca.cdd.docker.utils.DockerClientUtils;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.exception.NotFoundException;
import com.github.dockerjava.api.exception.UnauthorizedException;
import com.github.dockerjava.api.model.PullResponseItem;
import com.github.dockerjava.core.command.PullImageResultCallback;

import java.io.Closeable;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CddPullImageResultCallback extends PullImageResultCallback {

  private final static Logger logger = LoggerFactory.getLogger(PullState.class);
  private String image;
  private String executionId;
  /**
   * Shared with the caller; a ConcurrentHashMap lets the caller read the status while the pull
   * thread writes it.
   */
  private ConcurrentHashMap<String, PullStatus> imagesPullStatuses;
  private DockerClient client;

  public CddPullImageResultCallback(DockerClient client, ConcurrentHashMap<String, PullStatus> imagesPullStatuses, String executionId, String image) {
    this.client = client;
    this.imagesPullStatuses = imagesPullStatuses;
    this.executionId = executionId;
    this.image = image;
  }

  @Override
  public void onStart(Closeable closeable) {
    logger.info("Pull image {} started.", image);
    // Written before super.onStart so the status is already PULLING when the stream begins.
    imagesPullStatuses.put(executionId, PullStatus.PULLING);
    super.onStart(closeable);
  }

  @Override
  public void onNext(PullResponseItem pullResponseItem) {
    // Some progress items have no status text, and those are logged by image name instead.
    if(pullResponseItem.getStatus()!=null){
      logger.debug("Pull image {}: {}", pullResponseItem.getId(), pullResponseItem.getStatus());
    }
    else{
      logger.debug("Pull image {}..",image);
    }
    super.onNext(pullResponseItem);
  }

  @Override
  public void onComplete() {
    logger.info("Pull image {} completed.", image);
    // The status is stored before super.onComplete, which releases any thread awaiting this
    // callback, so a waiter sees DONE.
    imagesPullStatuses.put(executionId, PullStatus.DONE);
    DockerClientUtils.closeConnection(client);
    super.onComplete();
  }

  @Override
  public void onError(Throwable throwable) {
    // A failed pull is forgiven only for these two errors, and only when the image is already
    // present locally. For example, a private image that was loaded earlier still gives DONE.
    if( throwable instanceof NotFoundException || throwable instanceof UnauthorizedException){
      logger.warn("Pull image {}: failed. reason: {}", image, throwable.getMessage());
      logger.debug("Trying to find it locally");
      try{
        // Uses the client before it is closed below, so this check must stay ahead of
        // closeConnection.
        client.inspectImageCmd(image).exec();
        logger.debug("Image '{}' was found locally", image);
        imagesPullStatuses.put(executionId, PullStatus.DONE);
      }
      catch (NotFoundException e) {
        logger.error("Pull image {}: failed. could't pull and hasn't found locally: ",image, e);
        imagesPullStatuses.put(executionId, PullStatus.FAILED);
      }
    }
    else{
      logger.error("Pull image {}: failed. reason: {}", image, throwable.getMessage());
      imagesPullStatuses.put(executionId, PullStatus.FAILED);
    }

    // Every path above has set a final status by now, before super.onError wakes any waiting
    // thread.
    DockerClientUtils.closeConnection(client);
    super.onError(throwable);
  }
}
