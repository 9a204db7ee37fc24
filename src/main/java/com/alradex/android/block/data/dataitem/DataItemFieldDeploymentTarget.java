package com.alradex.android.block.data.dataitem;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Interface for fields that can deploy themselves into a specific ViewGroup.
 */
public interface DataItemFieldDeploymentTarget {
    /**
     * Do the actual deployment to a ViewGroup.
     *
     * @param deploymentMode use this deployment mode to determine what 'class path' to take within the method
     * @param parent the ViewGroup to deploy to
     * @param nextId the next available ID reigning at a specific point in the deployment
     * @return the next available ID
     */
    int deploy(
            @DataItemFieldDeployer.Deployment.DeploymentMode int deploymentMode,
            @NonNull ViewGroup parent,
            int nextId);
}
