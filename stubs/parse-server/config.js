// Configuration of the local Parse Server that stands in for the app's hosted backend.
// parse-server's CLI loads this with require(), so absolute paths can be built here.
const path = require('path');
module.exports = {
  appId: 'elseAppId',
  masterKey: 'elseMasterKey',
  clientKey: 'elseClientKey',
  appName: 'Else Platform',                           // needed (with emailAdapter + publicServerURL) for password reset
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:55432/parse',
  serverURL: 'http://127.0.0.1:1337/parse',
  publicServerURL: 'http://127.0.0.1:1337/parse',
  host: '127.0.0.1',
  port: 1337,
  mountPath: '/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  filesAdapter: { module: '@parse/fs-files-adapter' },  // default GridFS adapter needs MongoDB
  fileUpload: { enableForPublic: true },              // the app uploads the profile picture before sign-up
  emailAdapter: { module: path.join(__dirname, 'email-adapter.js') },
  enforcePrivateUsers: false,                         // travellers find each other's profiles
  protectedFields: { _User: { '*': ['chat_password'] } }, // each user's chat password is read by that user alone
  allowClientClassCreation: true,                     // the app creates the "Invite" class with its first row
  masterKeyIps: ['127.0.0.1', '::1'],
  logLevel: 'info',
};
