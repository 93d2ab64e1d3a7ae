/*
 * Wraps the AWS SDK for the app as a lazily built singleton that holds one S3 client and one
 * DynamoDB client. Both clients point at the app's processor URL and sign with credentials from a
 * Cognito caching provider fed by SnappiiIdentityProvider. init must run with a Context before the
 * first getInstance. Uploads go to S3 as public-read objects and report progress to an
 * UploadProgressListener, and DynamoDB access covers a paginated full scan and a single-item put.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCognitoIdentityProvider;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AwsWrapper {

    private static final String TAG = AwsWrapper.class.getSimpleName();

    private static AwsWrapper instance = null;

    private static Context applicationContext = null;

    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;

    /**
     * Only the first call stores a context, and later calls, even with another context, are
     * ignored. The second null check inside the lock stops two racing callers from both storing
     * one.
     */
    public static void init(Context context) {
        if (applicationContext == null) {
            synchronized (AwsWrapper.class) {
                if (applicationContext == null) {
                    applicationContext = context.getApplicationContext();
                }
            }
        }
    }

    /**
     * Builds the instance on first use from the stored context and throws IllegalStateException if
     * init has not run yet.
     */
    public static AwsWrapper getInstance() {
        if (instance == null) {
            synchronized (AwsWrapper.class) {
                if (instance == null) {
                    if (applicationContext == null)
                        throw new IllegalStateException("Call init first");
                    instance = new AwsWrapper(applicationContext);
                }
            }
        }
        return instance;
    }

    private AwsWrapper(Context context) {
        AWSCognitoIdentityProvider cognitoProvider = new SnappiiIdentityProvider(
                "YOUR_AWS_ACCOUNT_ID", "YOUR_IDENTITY_POOL_ID", NewSnappiiRequestor.getSharedInstance(), Regions.US_EAST_1);
        // The AWS calls go to the app's request processor (its address is the config's setting).
        String endpoint = SnappiiApplication.getInstance().getProcessorUrl();
        // The STS client signs with anonymous credentials and is sent to the processor URL, so the
        // STS calls the credentials provider makes go there too.
        AWSSecurityTokenServiceClient stsClient = new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials());
        stsClient.setEndpoint(endpoint);
        // Credentials are cached on the device through the context. The first role ARN serves
        // unauthenticated identities and the second serves authenticated ones.
        AWSCredentialsProvider credentialsProvider =
                new CognitoCachingCredentialsProvider(context, cognitoProvider,
                        "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE",
                        "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_AUTH_ROLE", stsClient);

        // s3
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        // Allows up to 5 pooled connections, 6 retries of retryable errors and a 30000 ms socket
        // timeout, over HTTPS only.
        clientConfiguration.setMaxConnections(5);
        clientConfiguration.setMaxErrorRetry(6);
        clientConfiguration.setSocketTimeout(30000);
        clientConfiguration.setProtocol(Protocol.HTTPS);

        ApacheHttpClient apacheHttpClient = new ApacheHttpClient(clientConfiguration);
        s3Client = new AmazonS3Client(credentialsProvider, clientConfiguration, apacheHttpClient);
        s3Client.setEndpoint(endpoint);
        // Path-style access puts the bucket in the path (endpoint/bucket/key) rather than in the
        // host name, so every bucket resolves through the single processor endpoint.
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());

        // dynamodb
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        dynamoClient.setEndpoint(endpoint);
    }

    /**
     * Blocks until the put finishes, then returns the object's URL.
     */
    public URL uploadFile(String bucket, String key, File file,
                          final UploadProgressListener progressListener) throws IOException {
        // The size is read once, before the upload, and is the total passed with every progress
        // update.
        final long dataSize = file.length();
        PutObjectRequest request = new PutObjectRequest(bucket, key, file);
        request.withCannedAcl(CannedAccessControlList.PublicRead);
        if (progressListener != null) {
            request.setGeneralProgressListener(new ProgressListener() {
                // Running total over the byte events. For events of 1000 and then 500 bytes on a
                // 1500-byte file, the listener gets (1000, 1500) and then (1500, 1500).
                private long allTransferedBytes = 0;

                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    // event codes: started, completed, canceled; anything else counts as transferred bytes
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.STARTED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
                            break;
                        case ProgressEvent.COMPLETED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
                            break;
                        case ProgressEvent.CANCELED_EVENT_CODE:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
                            break;
                        default:
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                            break;
                    }
                }
            });
        }
        try {
            s3Client.putObject(request);
        } catch (AmazonClientException e) {
            throw new IOException("Cannot upload file", e);
        }
        // Reached only after a successful put; the client builds the URL for bucket and key.
        return s3Client.getUrl(bucket, key);
    }

    /**
     * Gathers every page of the filtered scan into one list, so the whole result is held in
     * memory. An empty table gives an empty list after a single scan.
     */
    public List<Map<String, AttributeValue>> selectAllFromDynamo(String tableName, Map<String, Condition> condition) {
        ScanRequest initialScanRequest = new ScanRequest().withTableName(tableName).withScanFilter(condition);
        Map<String, AttributeValue> lastKeyEvaluated = null;
        List<Map<String, AttributeValue>> result = new ArrayList<Map<String, AttributeValue>>();
        do {
            // withExclusiveStartKey updates and returns the same request, so each pass reuses it
            // with the latest key. The null key on the first pass starts at the beginning of the
            // table.
            ScanRequest scanRequest = initialScanRequest.withExclusiveStartKey(lastKeyEvaluated);
            ScanResult scanResult = dynamoClient.scan(scanRequest);
            result.addAll(scanResult.getItems());
            // A null last evaluated key means the final page has been read, and it ends the loop.
            lastKeyEvaluated = scanResult.getLastEvaluatedKey();
        } while (lastKeyEvaluated != null);
        return result;
    }

    public void putDataToDynamoTable(String tableName, Map<String, AttributeValue> item) {
        // putItem replaces any existing item that has the same primary key.
        dynamoClient.putItem(tableName, item);
    }
}
