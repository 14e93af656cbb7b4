// The app's own server logic (cloud functions and triggers), a small replacement for the hosted one.

// Keeps the caller's position; adds the way from the last one, in whole km, to distanceTraveled.
Parse.Cloud.define('updateLocation', async (req) => {
  if (!req.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  }
  const point = new Parse.GeoPoint(Number(req.params.lat), Number(req.params.lng));
  const last = req.user.get('location');
  if (last) {
    req.user.set('distanceTraveled', (req.user.get('distanceTraveled') || 0) + Math.round(last.kilometersTo(point)));
  }
  req.user.set('location', point);
  await req.user.save(null, { useMasterKey: true });
  return 'ok';
});

// Adds a user id to the caller's "blocked" list, which the search leaves out.
Parse.Cloud.define('block', async (req) => {
  if (!req.user) {
    throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'login required');
  }
  req.user.addUnique('blocked', req.params.blockid);
  await req.user.save(null, { useMasterKey: true });
  return 'ok';
});

// "City, Country" texts: the city is the part before the first comma, the country the part after the last.
Parse.Cloud.beforeSave(Parse.User, (req) => {
  const user = req.object;
  if (user.dirty('destination') && user.get('destination')) {
    user.set('destination_city', user.get('destination').split(',')[0].trim());
  }
  if (user.dirty('hometown') && user.get('hometown')) {
    const hometown = user.get('hometown');
    user.set('hometown_city', hometown.split(',')[0].trim());
    const comma = hometown.lastIndexOf(',');
    user.set('hometown_country', comma < 0 ? '' : hometown.substring(comma + 1).trim());
  }
});
